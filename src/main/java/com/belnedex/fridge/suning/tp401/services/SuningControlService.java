/*
 * Adapts the shared control-service base to a fridge model: it supplies the serial protocol, cloud
 * sender and push receiver, and forwards every IControlService call to an interface obtained from
 * the service's own binder. Each serial write and each remote command passes through
 * preProcessMode, which turns mode switches (room close, fast freeze, fresh, holiday) and user
 * setpoint edits into consistent target temperatures. The three backup fields hold the last user
 * setpoints and are restored when a mode ends. Resolved values are saved to config storage. A
 * named one-shot timer ends fast freeze after a fixed time.
 */
package com.belnedex.fridge.suning.tp401.services;

import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.belnedex.common.config.UMConfigStorage;
import com.belnedex.common.entities.UMDB;
import com.belnedex.common.managers.StatusManager;
import com.belnedex.common.receiver.BaseReceiver;
import com.belnedex.common.sender.IUMSender;
import com.belnedex.common.serials.SerialProtocol;
import com.belnedex.common.services.IControlService;
import com.belnedex.common.services.UMBaseControlService;
import com.belnedex.common.timer.UMTimer;
import com.belnedex.common.timer.UMTimer.UMTimerOutListener;
import com.belnedex.common.utils.StringUtils;
import com.belnedex.common.utils.SystemUtils;
import com.belnedex.fridge.suning.config.SuningFridgeConfig;
import com.belnedex.fridge.suning.protocol.FridgeDB;
import com.belnedex.fridge.suning.protocol.kod231xga.KOD231XGAProtocol;
import com.belnedex.fridge.suning.tp401.receivers.SuningPushReceiver;
import com.belnedex.fridge.suning.tp401.sender.SuningCloudSender;

import java.util.Map;

public class SuningControlService extends UMBaseControlService<FridgeDB>{

	static final String TAG = "SuningControlService";
	/**
	 * Fast-freeze duration in seconds: 5*3600+60 = 18060, which is 5 hours and 1 minute;
	 * fastFreezeTimerSet multiplies it by 1000 for milliseconds.
	 */
	static final int m_freezeTime = 5*60*60+60;
	/**
	 * Timer id used to start, query and stop the fast-freeze countdown, so only one countdown runs
	 * under this name.
	 */
	static final String TIMER_FASTFREEZE = "fastfreezecmplt";
	IControlService m_if;
	SerialProtocol m_protocol = null;
	/**
	 * Last user setpoints for the chill, variable and freezer rooms, read from stored config with
	 * the default DB value as fallback; modes overwrite the live setpoints but restore these
	 * afterwards.
	 */
	String m_chillTempBak = UMConfigStorage.getConfigValue("ChillTemp", SuningFridgeConfig.getFridgeConfig().getM_defaultDB().getValue("ChillTemp")); 
	String m_varTempBak = UMConfigStorage.getConfigValue("VarTemp", SuningFridgeConfig.getFridgeConfig().getM_defaultDB().getValue("VarTemp"));
	String m_freezeTempBak = UMConfigStorage.getConfigValue("FreezeTemp", SuningFridgeConfig.getFridgeConfig().getM_defaultDB().getValue("FreezeTemp"));

	@Override
	public FridgeDB initMyDB()
	{
		return new FridgeDB();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Set before the update calls below, because every override here does nothing, or returns
		// defaults, while m_if is null.
		m_if = IControlService.Stub.asInterface(asBinder());
		try {
			update("PadInitCmplt","1");
			update("NoKeyTimeout","1");
			// Builds one DB from every default key, with the stored value taking precedence over
			// the default, and pushes it in a single updateDB call.
			UMDB dbInit = new UMDB();
			for (Map.Entry<String, String> entry : SuningFridgeConfig.getFridgeConfig().getM_defaultDB().getDb().entrySet())
			{
				dbInit.setValue(entry.getKey(), UMConfigStorage.getConfigValue(entry.getKey(), entry.getValue()));
			}
			updateDB(dbInit);
			Log.d(TAG, "onCreate, initialize fridge values");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected IUMSender initSvrSender() {
		Toast.makeText(this, "initServer ok", Toast.LENGTH_SHORT).show();
		return new SuningCloudSender();
	}
	@Override
	protected SerialProtocol getSerialProtocol() {
		// Created lazily on first request and cached, so later calls and onSerialReceived use the
		// same protocol instance.
		if(m_protocol == null){
			m_protocol = new KOD231XGAProtocol();
		}
		return m_protocol;
	}
	@Override
	protected BaseReceiver initReceiver() {
		return new SuningPushReceiver();
	}

	@Override
	public void update(String k, String v) throws RemoteException {
		if(m_if != null){
			m_if.update(k, v);
		}
	}

	@Override
	public void updateDB(UMDB db) throws RemoteException {
		if(m_if != null){
			m_if.updateDB(db);
		}
	}
	
	@Override
	public void getAll(UMDB db) throws RemoteException {
		if(m_if != null){
		 m_if.getAll(db);
		}else{
			// With no interface, the caller's DB is filled from the default DB instead.
			db.From(SuningFridgeConfig.getFridgeConfig().getM_defaultDB());
		}
	}

	@Override
	public String getValue(String k) throws RemoteException {
		if(m_if != null){
			return m_if.getValue(k);
		}
		return SuningFridgeConfig.getFridgeConfig().getM_defaultDB().getValue(k);
	}

	@Override
	public int[] getSendBytes() throws RemoteException {
		if(m_if != null){
			return m_if.getSendBytes();
		}
		// Returns an empty array rather than null when there is no interface.
		return new int[0];
	}

	@Override
	public int[] getRecvBytes() throws RemoteException {
		if(m_if != null){
			return m_if.getRecvBytes();
		}
		return new int[0];
	}

	@Override
	public void start() throws RemoteException {
		if(m_if != null){
			m_if.start();
		}
	}

	@Override
	public void stop() throws RemoteException {
		if(m_if != null){
			m_if.stop();
		}
	}

	@Override
	public void resume() throws RemoteException {
		if(m_if != null){
			m_if.resume();
		}
	}

	@Override
	public void pause() throws RemoteException {
		if(m_if != null){
			m_if.pause();
		}
	}
	
	/**
	 * Starts the countdown only when FastFreeze is "1" and none is running, so repeated writes do
	 * not restart it. ShortTime "1" gives 301 s (301000 ms); otherwise 18060 s. Any exception,
	 * including a missing key, is caught and logged.
	 */
	private void fastFreezeTimerSet(UMDB db)
	{
		try {
			if(db.getValue("FastFreeze").equals("1") && !UMTimer.getInstance().isRunning(TIMER_FASTFREEZE) )
			{
				long cmpltTime = getValue("ShortTime").equals("1")?(60*5 + 1):m_freezeTime;
				UMTimer.getInstance().startTimer(TIMER_FASTFREEZE, cmpltTime*1000 , 1, m_timerFastFreezeListener);
				Log.d(TAG, "FastFreezeTimerStart");
			}
			
			if(db.getValue("FastFreeze").equals("0") && UMTimer.getInstance().isRunning(TIMER_FASTFREEZE) )
			{
				UMTimer.getInstance().stopTimer(TIMER_FASTFREEZE);
				Log.d(TAG, "FastFreezeTimerStop");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * On timeout, clears FastFreeze and restores the freezer to the user's backup setpoint,
	 * undoing the -23 set by preProcessMode.
	 */
	UMTimerOutListener m_timerFastFreezeListener = new UMTimerOutListener() {
		
		@Override
		public void UMTimeOut(String id) {
			try {
				update("FastFreeze", "0");
				update("FreezeTemp", m_freezeTempBak);
				Log.d(TAG, "FastFreezeTimeOut");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Persists only keys that exist in the default DB and are present in db, so other keys are
	 * never written to config storage.
	 */
	private void updateConfig(UMDB db)
	{
		for (Map.Entry<String, String> entry : SuningFridgeConfig.getFridgeConfig().getM_defaultDB().getDb().entrySet())
		{
			String name = entry.getKey();
			if(db.containValue(name))
			{
				UMConfigStorage.setConfigValue(name, db.getValue(name));
			}
		}
	}
	// Resolves mode switches (room close, fast freeze, fresh, holiday) into the target temperatures
	void preProcessMode(UMDB db)
	{
		
		// A flag counts as on only when its key is present and equals "1"; an absent key and "0"
		// both read as off.
		boolean bChillClose = db.getDb().containsKey("ChillRoomClose") && (db.getValue("ChillRoomClose").equals("1"));
		boolean bVarClose = db.getDb().containsKey("VarRoomClose") && (db.getValue("VarRoomClose").equals("1"));
		boolean bQuickFreeze = db.getDb().containsKey("FastFreeze") && (db.getValue("FastFreeze").equals("1"));
		boolean bFresh = db.getDb().containsKey("Fresh") && (db.getValue("Fresh").equals("1"));
		boolean bHoliday = db.getDb().containsKey("Holiday") && (db.getValue("Holiday").equals("1"));
		
		try {
			// The first matching mode wins, in this order: room close, fast freeze, fresh,
			// holiday, then plain setpoint edits. For example, a DB holding both FastFreeze "1"
			// and Fresh "1" is handled as fast freeze.
			if(bChillClose || bVarClose)
			{
				db.setValue("Fresh", "0");
				db.setValue("Holiday", "0");
				// When fresh mode is currently active, the freezer holds fresh mode's -18 rather
				// than the user's value, so closing a room restores the backup.
				if(getValue("Fresh").equals("1")){
					db.setValue("FreezeTemp", m_freezeTempBak);
				}

				db.setValue("VarTemp", m_varTempBak);
				db.setValue("ChillTemp", m_chillTempBak);
			}
			else if(bQuickFreeze)
			{
				db.setValue("Holiday", "0");
				db.setValue("Fresh", "0");
				// Fast freeze forces the freezer to -23 without touching m_freezeTempBak, which
				// lets the timeout or the completion flag restore the user's value.
				db.setValue("FreezeTemp", "-23");
				db.setValue("VarTemp", m_varTempBak);
				db.setValue("ChillTemp", m_chillTempBak);
			}
			else if(bFresh)
			{
				Log.d(TAG, "bFresh");
				db.setValue("Holiday", "0");
				db.setValue("FastFreeze", "0");
				// Fresh mode applies fixed setpoints (5, -18, 0) and reopens both rooms, because a
				// closed room would conflict with these targets.
				db.setValue("ChillTemp", "5");
				db.setValue("FreezeTemp", "-18");
				db.setValue("VarTemp", "0");
				db.setValue("ChillRoomClose", "0");
				db.setValue("VarRoomClose", "0");
			}
			else if(bHoliday)
			{
				Log.d(TAG, db.getValue("FastFreeze"));
				db.setValue("Fresh", "0");
				db.setValue("FastFreeze", "0");
				// Holiday raises the chill and variable rooms to 14 and returns the freezer to its
				// backup value.
				db.setValue("ChillTemp", "14");
				db.setValue("VarTemp", "14");
				db.setValue("FreezeTemp", m_freezeTempBak);
				db.setValue("ChillRoomClose", "0");
				db.setValue("VarRoomClose", "0");
			}
			else
			{
				// Decides which rooms to rewrite from the backups. A room-close key that is
				// present but not "1" restores that room. Any mode key present here (so turned
				// off) restores all three. For example, {Fresh:"0"} sets the freezer, variable and
				// chill rooms to their backups.
				boolean bChangeChillTemp = db.getDb().containsKey("ChillRoomClose");
				boolean bChangeVarTemp = db.getDb().containsKey("VarRoomClose");
				boolean bChangeFreezeTemp = db.getDb().containsKey("FastFreeze") || db.getDb().containsKey("Fresh") || db.getDb().containsKey("Holiday");
				if(bChangeFreezeTemp)
				{
					bChangeChillTemp = true;
					bChangeVarTemp = true;
				}
				
//				Freezer
				if(db.getDb().containsKey("FreezeTemp") )
				{
					// Only a value that differs from the current one counts as a user edit. It
					// cancels fast freeze, cancels fresh (which also restores the other rooms) and
					// becomes the new backup.
					if(!db.getValue("FreezeTemp").equals(getValue("FreezeTemp")))
					{
						db.setValue("FastFreeze", "0");
						Log.d(TAG, "FreezeTemp");
						if(getValue("Fresh").equals("1"))
						{
							db.setValue("Fresh", "0");
							bChangeChillTemp = true;
							bChangeVarTemp = true;
						}
						bChangeFreezeTemp = true;
						m_freezeTempBak = db.getValue("FreezeTemp");
					}
					
				}
				
//				Variable room
				if(db.getDb().containsKey("VarTemp"))
				{
					// A variable-room edit ends fresh mode, so the chill and freezer rooms are
					// restored, and ends holiday, so the chill room leaves 14.
					if(!db.getValue("VarTemp").equals(getValue("VarTemp")))
					{
						if(getValue("Fresh").equals("1"))
						{
							bChangeChillTemp = true;
							bChangeFreezeTemp = true;
							db.setValue("Fresh", "0");
						}
						if(getValue("Holiday").equals("1"))
						{
							bChangeChillTemp = true;
							db.setValue("Holiday", "0");
						}
						
						bChangeVarTemp = true;
						m_varTempBak = db.getValue("VarTemp");
					}
					
				}
				
//				chill room
				if(db.getDb().containsKey("ChillTemp"))
				{
					// Mirrors the variable-room case: ending fresh restores the freezer and
					// variable rooms, and ending holiday restores the variable room.
					if(!db.getValue("ChillTemp").equals(getValue("ChillTemp")))
					{
						if(getValue("Fresh").equals("1"))
						{
							bChangeFreezeTemp = true;
							bChangeVarTemp = true;
							db.setValue("Fresh", "0");
						}
						
						if(getValue("Holiday").equals("1"))
						{
							bChangeVarTemp = true;
							db.setValue("Holiday", "0");
						}
						bChangeChillTemp = true;
						m_chillTempBak = db.getValue("ChillTemp");
					}
					
				}
				// When ChildLock is present in db, no setpoint is rewritten from the backups.
				if(!db.getDb().containsKey("ChildLock"))
				{
					if(bChangeFreezeTemp)
					{
						db.setValue("FreezeTemp", m_freezeTempBak);
					}
					if(bChangeVarTemp)
					{
						db.setValue("VarTemp", m_varTempBak);
					}
					if(bChangeChillTemp)
					{
						db.setValue("ChillTemp", m_chillTempBak);
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// The fast-freeze timer is started or stopped from the resolved FastFreeze value, so a
		// mode or setpoint that ends fast freeze also ends its countdown.
		fastFreezeTimerSet(db);
		// Runs after the timer step, so the stored config reflects the resolved values rather than
		// the raw request.
		updateConfig(db);
	}

	@Override
	protected int onStatusInit(UMDB db) {
		for (Map.Entry<String, String> entry : SuningFridgeConfig.getFridgeConfig().getM_defaultDB().getDb().entrySet())
		{
			db.setValue(entry.getKey(), UMConfigStorage.getConfigValue(entry.getKey(), entry.getValue()));
		}
		
		// Sensor temperatures are seeded with the stored setpoints, so readings start at the
		// target values.
		db.setValue("ChillSensorTemp", UMConfigStorage.getConfigValue("ChillTemp", SuningFridgeConfig.getFridgeConfig().getM_defaultDB().getValue("ChillTemp")));
		db.setValue("VarSensorTemp", UMConfigStorage.getConfigValue("VarTemp", SuningFridgeConfig.getFridgeConfig().getM_defaultDB().getValue("VarTemp")));
		db.setValue("FreezeSensorTemp", UMConfigStorage.getConfigValue("FreezeTemp", SuningFridgeConfig.getFridgeConfig().getM_defaultDB().getValue("FreezeTemp")));
		Log.d(TAG, "onStatusInit");
		return 0;
	}	
	
	@Override
	protected void onSerialPreWrite(UMDB db) {
		super.onSerialPreWrite(db);
		// Mode resolution runs after the base class's pre-write handling and changes db in place
		// before it is sent.
		this.preProcessMode(db);
	}

	@Override
	protected void onSerialReceived(UMDB db) {
		super.onSerialReceived(db);
		
		// When the device reports FastFreeze 0 while the status still holds 1, the service waits
		// 10 s. It clears the flag only if the status still reads 0 at that point, so a brief
		// report does not turn the mode off.
		if(db.getValue("FastFreeze").equals("0") && StatusManager.getInstance().GetKeyValue("FastFreeze").equals("1"))
		{
			UMTimer.getInstance().startTimer("FastFreezeClose", 10*1000, 1, new UMTimerOutListener() {
				
				@Override
				public void UMTimeOut(String id) {
					try {
						if(StatusManager.getInstance().GetKeyValue("FastFreeze").equals("0"))
						{
							update("FastFreeze", "0");
						}
						Log.d(TAG, "FastFreeze: 1->0");
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
		}

		if(db.getValue("FastChill").equals("0") && StatusManager.getInstance().GetKeyValue("FastChill").equals("1"))
		{
			UMTimer.getInstance().startTimer("FastChillClose", 10*1000, 1, new UMTimerOutListener() {
				
				@Override
				public void UMTimeOut(String id) {
					try {
						if(StatusManager.getInstance().GetKeyValue("FastChill").equals("0"))
						{
							update("FastChill", "0");
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		// In simulation, sensor readings are replaced by the default setpoints, with the
		// environment at 22.
		if(m_protocol.isSimulate()){
			db.setValue("ChillSensorTemp", SuningFridgeConfig.getFridgeConfig().getM_defaultDB().getValue("ChillTemp"));
			db.setValue("FreezeSensorTemp", SuningFridgeConfig.getFridgeConfig().getM_defaultDB().getValue("FreezeTemp"));
			db.setValue("VarSensorTemp", SuningFridgeConfig.getFridgeConfig().getM_defaultDB().getValue("VarTemp"));
			db.setValue("EnvSensorTemp", "22");
		}
		
		// A completion report from the device ends fast freeze the same way the timer does.
		if(db.getValue("FastFreezeCmplt").equals("1"))
		{
			try {
				update("FastFreeze", "0");
				update("FreezeTemp", m_freezeTempBak);
				Log.d(TAG, "FastFreezecmplt received");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		if(db.getValue("ChillRoomDoorOpen").equals("1"))
		{
			try {
				// The screen wakes only when the stored door state is still 0, so repeated open
				// reports do not wake it again.
				if(getValue("ChillRoomDoorOpen").equals("0"))
				{
					SystemUtils.wakeScreen();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected UMDB onRemoteCtrlSend(UMDB db) {
		
		if(db.getValue("ForceStatUpload").equals("1"))
		{
			// Resets the flag in the UI status so the forced upload is sent once.
			StatusManager.getUIStatus().GetCurrentStatus().setValue("ForceStatUpload", 0L);
			Log.d(TAG, "onRemoteCtrlSend-> ForceStatUpload");
		}
		return super.onRemoteCtrlSend(db);
	}
	@Override
	protected void onRemoteCtrlReceived(UMDB db) {
		super.onRemoteCtrlReceived(db);
		// Remote commands pass through the same mode resolution as serial writes, so cloud and
		// panel changes follow the same rules.
		this.preProcessMode(db);
		if (StringUtils.isEqual(db.getValue("SYNC_FOOD"), "1"))
		{
			// Food-sync commands are also forwarded to the UI sender.
			this.getUISender().send(this, db);
		}
		
		if(db.getValue("ForceStatUpload").equals("1"))
		{
			StatusManager.getUIStatus().GetCurrentStatus().setValue("ForceStatUpload", 0L);
			Log.d(TAG, "onRemoteCtrlSend-> ForceStatUpload");
		}
	}
	
}
