// Stand-in for the JPush push SDK: no push server, no network.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the JPush client API. It connects to no push server: init does nothing, and the
 * registration id is a random id made once per install and kept in SharedPreferences.
 */
public class JPushInterface {

    /** Broadcast action of a custom (pass-through) message. */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";

    /** Broadcast action of a notification that the user opened. */
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    /** Intent extra holding the message text. */
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    /** Intent extra holding the message's extra fields as a JSON string. */
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String PREFS = "jpush_standin";
    private static final String KEY_ID = "registration_id";

    /** Only logging changes in the real SDK, so this does nothing. */
    public static void setDebugMode(boolean debug) {
    }

    /** Does nothing: there is no push service to register with. */
    public static void init(Context context) {
    }

    /**
     * Returns this install's id, 32 lowercase hex digits. The first call makes and saves it.
     */
    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            // The real SDK gets this id from the JPush server after init and returns an empty
            // string until registration ends; here it is made on the device, so it exists at once,
            // even without init.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }
}
