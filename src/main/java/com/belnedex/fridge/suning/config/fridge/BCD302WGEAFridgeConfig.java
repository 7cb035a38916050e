/*
 * The BCD302WGEA model: Suning defaults, id bcd302wgea, name BCD302WGEA.
 */
package com.belnedex.fridge.suning.config.fridge;

public class BCD302WGEAFridgeConfig extends SuningBaseFridgeConfig {
    public BCD302WGEAFridgeConfig() {
        super("bcd302wgea", "BCD302WGEA");
    }
}
