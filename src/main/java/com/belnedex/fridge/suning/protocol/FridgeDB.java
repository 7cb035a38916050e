package com.belnedex.fridge.suning.protocol;

import com.belnedex.common.entities.UMDB;

/**
 * The fridge's status, as the control service keeps it.
 */
public class FridgeDB extends UMDB {
}
