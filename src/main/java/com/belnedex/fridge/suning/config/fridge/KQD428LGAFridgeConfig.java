/*
 * The KQD428LGA model: Suning defaults, id kqd428lga, name KQD428LGA.
 */
package com.belnedex.fridge.suning.config.fridge;

public class KQD428LGAFridgeConfig extends SuningBaseFridgeConfig {
    public KQD428LGAFridgeConfig() {
        super("kqd428lga", "KQD428LGA");
    }
}
