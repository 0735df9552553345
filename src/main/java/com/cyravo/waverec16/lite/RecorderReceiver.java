package com.cyravo.waverec16.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts RecorderService only for broadcasts whose action is "com.cyravo.alarm"; any other action
 * is ignored.
 */
public class RecorderReceiver extends BroadcastReceiver {

	/**
	 * アラームのブロードキャストを受け取ったとき呼ばれるメソッドです。
	 * 録音サービスを起動します。
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// 受け取ったアクションがアラームのアクションかどうか確認
		if ("com.cyravo.alarm".equals(intent.getAction())) {
			/* RecorderServiceを起動する */
			Intent serviceIntent = new Intent(context, RecorderService.class);
			context.startService(serviceIntent);
			

		}

	}

}
