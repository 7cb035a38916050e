/*
 * The BCD303WGEA model: Suning defaults, id bcd303wgea, name BCD303WGEA.
 */
package com.belnedex.fridge.suning.config.fridge;

public class BCD303WGEAFridgeConfig extends SuningBaseFridgeConfig {
    public BCD303WGEAFridgeConfig() {
        super("bcd303wgea", "BCD303WGEA");
    }
}
