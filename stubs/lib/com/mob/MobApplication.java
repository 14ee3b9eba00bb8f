// Stand-in for the Mob SDK base application: no SDK set-up, no network.
package com.mob;

import android.app.Application;

/**
 * Stand-in for the Mob SDK application base class: a plain Application that sets nothing up.
 */
public class MobApplication extends Application {
}
