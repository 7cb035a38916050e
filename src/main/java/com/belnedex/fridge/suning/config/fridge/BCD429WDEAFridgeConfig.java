/*
 * The BCD429WDEA model: Suning defaults, id bcd429wdea, name BCD429WDEA.
 */
package com.belnedex.fridge.suning.config.fridge;

public class BCD429WDEAFridgeConfig extends SuningBaseFridgeConfig {
    public BCD429WDEAFridgeConfig() {
        super("bcd429wdea", "BCD429WDEA");
    }
}
