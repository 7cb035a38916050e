/*
 * The WBBCD389 model: Suning defaults, id wbbcd389, name WBBCD389.
 */
package com.belnedex.fridge.suning.config.fridge;

public class WBBCD389FridgeConfig extends SuningBaseFridgeConfig {
    public WBBCD389FridgeConfig() {
        super("wbbcd389", "WBBCD389");
    }
}
