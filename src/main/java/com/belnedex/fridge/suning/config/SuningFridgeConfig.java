/*
 * Keeps a fixed catalogue of fridge model configs and one currently selected entry, which the rest
 * of the app reads through getFridgeConfig. The static block fills the catalogue with eleven
 * entries and then passes the default model string to setFridgeConfig. setFridgeConfig matches its
 * argument first against every entry's ID and then against every name. On a hit it switches the
 * current entry and saves the chosen name to UMConfigStorage under "fridgeName".
 */
package com.belnedex.fridge.suning.config;

import android.util.Log;

import com.belnedex.common.config.UMConfigStorage;
import com.belnedex.fridge.suning.config.fridge.BCD302WGEAFridgeConfig;
import com.belnedex.fridge.suning.config.fridge.BCD303WGEAFridgeConfig;
import com.belnedex.fridge.suning.config.fridge.BCD428WDEAFridgeConfig;
import com.belnedex.fridge.suning.config.fridge.BCD429WDEAFridgeConfig;
import com.belnedex.fridge.suning.config.fridge.KOD231XGAFridgeConfig;
import com.belnedex.fridge.suning.config.fridge.KQD428LGAFridgeConfig;
import com.belnedex.fridge.suning.config.fridge.SuningBaseFridgeConfig;
import com.belnedex.fridge.suning.config.fridge.WBBCD389FridgeConfig;
import com.belnedex.fridge.suning.config.fridge.WBBCD608FridgeConfig;
import com.belnedex.fridge.suning.config.fridge.ZDR446WQGVIBaiBingFridgeConfig;
import com.belnedex.fridge.suning.config.fridge.ZDR446WQGVIFridgeConfig;
import com.belnedex.fridge.suning.config.fridge.ZQE4282LGAFFridgeConfig;

import java.util.ArrayList;
import java.util.List;

public class SuningFridgeConfig {
	private static final String MODEL = "kod231xga";
	public static final String OptionFridgeName = "fridgeName";
    static final String TAG = SuningFridgeConfig.class.getSimpleName();
    
    /**
     * Must be non-null before the static block runs, because setFridgeConfig logs it and compares
     * against it. Field initialisers above the block run first, in textual order.
     */
    static SuningBaseFridgeConfig m_fridgeConfig = 
    		new KOD231XGAFridgeConfig();
    
    static List<SuningBaseFridgeConfig> m_fridgeList = 
    		new ArrayList<SuningBaseFridgeConfig>();

	static {
        m_fridgeList.add(new KOD231XGAFridgeConfig());
		m_fridgeList.add(new KQD428LGAFridgeConfig());

        m_fridgeList.add(new BCD428WDEAFridgeConfig());
        m_fridgeList.add(new BCD429WDEAFridgeConfig());
        m_fridgeList.add(new ZQE4282LGAFFridgeConfig());
        m_fridgeList.add(new BCD302WGEAFridgeConfig());
        m_fridgeList.add(new BCD303WGEAFridgeConfig());
        m_fridgeList.add(new WBBCD389FridgeConfig());
		m_fridgeList.add(new WBBCD608FridgeConfig());
		m_fridgeList.add(new ZDR446WQGVIFridgeConfig());
		m_fridgeList.add(new ZDR446WQGVIBaiBingFridgeConfig());


		// Returns false and changes nothing when the default string already equals the current
		// entry's ID or name.
		setFridgeConfig(MODEL);
    }

	public static SuningBaseFridgeConfig getFridgeConfig() {
		synchronized (m_fridgeConfig) {
			return m_fridgeConfig;
		}
	}

    /**
     * A null id throws NullPointerException at the first equals call. Returns true only when the
     * selection changed and the new name was stored.
     */
    public static boolean setFridgeConfig(String id) {
        Log.d(TAG, "new: " + id + "; old: " + 
                m_fridgeConfig.getM_FridgeName() + "/" + m_fridgeConfig.getM_FridgeID());
    	if(id.equals(m_fridgeConfig.getM_FridgeID()) ||
        		id.equals(m_fridgeConfig.getM_FridgeName())) {
    		return false;
    	}
    	
    	// IDs are searched before names, so if one entry's ID equals another entry's name, the ID
    	// match wins. Within each pass, the first entry in list order wins.
    	for(int i=0;i<m_fridgeList.size();i++) {
    		if(m_fridgeList.get(i).getM_FridgeID().equals(id)) {
    			m_fridgeConfig = m_fridgeList.get(i);
                UMConfigStorage.setConfigValue(OptionFridgeName, 
                		m_fridgeConfig.getM_FridgeName());
    			return true;
    		}
    	}
    	for(int i=0;i<m_fridgeList.size();i++) {
    		if(m_fridgeList.get(i).getM_FridgeName().equals(id)) {
    			m_fridgeConfig = m_fridgeList.get(i);
                UMConfigStorage.setConfigValue(OptionFridgeName, 
                		m_fridgeConfig.getM_FridgeName());
    			return true;
    		}
    	}
    	
    	// With no match, the current entry and the stored name stay as they were.
    	return false;
    }
}
