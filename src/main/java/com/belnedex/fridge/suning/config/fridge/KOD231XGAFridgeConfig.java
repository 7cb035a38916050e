/*
 * The KOD231XGA model: Suning defaults, id kod231xga, name KOD231XGA.
 */
package com.belnedex.fridge.suning.config.fridge;

public class KOD231XGAFridgeConfig extends SuningBaseFridgeConfig {
    public KOD231XGAFridgeConfig() {
        super("kod231xga", "KOD231XGA");
    }
}
