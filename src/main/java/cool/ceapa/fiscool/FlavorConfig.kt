/*
 * Flavor hook that only logs, under its own tag, when MainActivity starts and stops; it keeps no
 * state.
 */
package cool.ceapa.fiscool

import android.app.Activity
import android.util.Log

/**
 * Set-up of the flavor without ChappaActivity. MainActivity initialises it after each start and
 * cleans it up on each stop; this flavor has nothing to hold between the two.
 */
object FlavorConfig {
    private const val TAG = "FlavorConfig"

    fun initialize(activity: Activity) {
        // MainActivityTest matches these log lines word for word, so their wording is part of the
        // contract.
        Log.i(TAG, "Flavor initialized for ${activity.localClassName} (ChappaPOS not included)")
    }

    fun cleanup(activity: Activity) {
        Log.i(TAG, "Flavor cleaned up for ${activity.localClassName}")
    }
}
