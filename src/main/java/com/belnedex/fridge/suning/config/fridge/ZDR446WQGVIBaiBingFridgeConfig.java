/*
 * The ZDR446WQGVIBaiBing model: Suning defaults, id zdr446wqgvibaibing, its own name.
 */
package com.belnedex.fridge.suning.config.fridge;

public class ZDR446WQGVIBaiBingFridgeConfig extends SuningBaseFridgeConfig {
    public ZDR446WQGVIBaiBingFridgeConfig() {
        super("zdr446wqgvibaibing", "ZDR446WQGVIBaiBing");
    }
}
