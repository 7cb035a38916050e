/*
 * Stops the communication service when this app's own package is removed or replaced, and ignores
 * broadcasts about other packages or other actions.
 */
package com.belnedex.fridge.suning.tp401.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belnedex.common.ui.UMLauncherApplication;
import com.belnedex.common.utils.StringUtils;
import com.belnedex.common.utils.SystemUtils;
import com.belnedex.fridge.suning.tp401.services.SuningControlService;

/**
 * 监听包变更广播，当包被升级或者是卸载，停止服务
 */
public class PackageManagerReceiver extends BroadcastReceiver {
	private static final String TAG = "PackageManagerReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String localPackageName = context.getPackageName();
		// For package broadcasts the data URI has the form package:<name>, so the scheme-specific
		// part is the package name. An intent with no data throws here.
		String packageName = intent.getData().getSchemeSpecificPart();
		String action = intent.getAction();
		Log.v(TAG, "onReceive：" + localPackageName + "/" + packageName + "@" + action);
		if (StringUtils.isEqual(localPackageName, packageName)
				&& (StringUtils.isEqual(action, Intent.ACTION_PACKAGE_REMOVED)
					|| StringUtils.isEqual(action, Intent.ACTION_PACKAGE_REPLACED))) {
			// Calls stopCommService only while a service with SuningControlService's class name is
			// running.
			if (SystemUtils.isServiceExisted(context, SuningControlService.class.getName())) {
				Log.v(TAG, "停止服务...");
				UMLauncherApplication.getInstance().stopCommService();
			}
		}
	}

}
