/*
 * The ZDR446WQGVI model: Suning defaults, id zdr446wqgvi, name ZDR446WQGVI.
 */
package com.belnedex.fridge.suning.config.fridge;

public class ZDR446WQGVIFridgeConfig extends SuningBaseFridgeConfig {
    public ZDR446WQGVIFridgeConfig() {
        super("zdr446wqgvi", "ZDR446WQGVI");
    }
}
