/*
 * Routes two push-service broadcasts by their action string. A custom message is forwarded only
 * while MainActivity.isForeground is true; otherwise it matches neither branch and is dropped.
 * LocalBroadcastManager keeps the forwarded intent inside this process.
 */
package com.mitavik.taotaozhuan.Activity.Main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

/**
 * Hands a custom message of the push service on to the main screen while it is in front: its
 * extras go to MainActivity's MESSAGE_RECEIVED_ACTION as KEY_EXTRAS. An opened notification starts
 * MainActivity with its extras, which routes it to its target.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && MainActivity.isForeground) {
            Intent messageIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
            // The push extras arrive as one string; if the push carries none, KEY_EXTRAS holds
            // null.
            messageIntent.putExtra(MainActivity.KEY_EXTRAS, intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
            LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.putExtras(intent.getExtras());
            // A receiver's context is not an Activity, so starting one from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainIntent);
        }
    }
}
