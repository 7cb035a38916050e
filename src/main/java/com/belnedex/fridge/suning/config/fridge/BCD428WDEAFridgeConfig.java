/*
 * The BCD428WDEA model: Suning defaults, id bcd428wdea, name BCD428WDEA.
 */
package com.belnedex.fridge.suning.config.fridge;

public class BCD428WDEAFridgeConfig extends SuningBaseFridgeConfig {
    public BCD428WDEAFridgeConfig() {
        super("bcd428wdea", "BCD428WDEA");
    }
}
