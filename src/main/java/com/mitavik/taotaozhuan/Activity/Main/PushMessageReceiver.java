package com.mitavik.taotaozhuan.Activity.Main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

/**
 * Hands a custom message of the push service on to the main screen while it is in front: its
 * extras go to MainActivity's MESSAGE_RECEIVED_ACTION as KEY_EXTRAS.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && MainActivity.isForeground) {
            Intent messageIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
            messageIntent.putExtra(MainActivity.KEY_EXTRAS, intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
            LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
        }
    }
}
