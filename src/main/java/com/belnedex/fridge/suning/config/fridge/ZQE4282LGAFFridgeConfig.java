/*
 * The ZQE4282LGAF model: Suning defaults, id zqe4282lgaf, name ZQE4282LGAF.
 */
package com.belnedex.fridge.suning.config.fridge;

public class ZQE4282LGAFFridgeConfig extends SuningBaseFridgeConfig {
    public ZQE4282LGAFFridgeConfig() {
        super("zqe4282lgaf", "ZQE4282LGAF");
    }
}
