/*
 * The WBBCD608 model: Suning defaults, id wbbcd608, name WBBCD608.
 */
package com.belnedex.fridge.suning.config.fridge;

public class WBBCD608FridgeConfig extends SuningBaseFridgeConfig {
    public WBBCD608FridgeConfig() {
        super("wbbcd608", "WBBCD608");
    }
}
