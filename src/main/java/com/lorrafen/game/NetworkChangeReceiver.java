/*
 * On each broadcast, reads the current network type through CommonUtils, logs it and passes it as
 * a string with code 909091 to the U8SDK instance.
 */
package com.lorrafen.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elnolor.utils.CommonUtils;
import com.u8.sdk.U8SDK;

public class NetworkChangeReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		int type = CommonUtils.getNetWorkType(context);
		Log.d("GAME_TAG", "network changed" + type);
		U8SDK.getInstance().onResult(909091, "" + type);
	}
}
