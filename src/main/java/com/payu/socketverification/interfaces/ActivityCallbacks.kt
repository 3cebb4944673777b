package com.payu.socketverification.interfaces

import android.app.Activity

/**
 * Callbacks of the caller activity's lifecycle and of the transaction
 */
interface ActivityCallbacks {
    fun onActivityCreated(activity: Activity, listener: PayUSocketEventListener?)

    fun onActivityDestroyed(activity: Activity)

    fun onActivityResume(activity: Activity)

    fun onActivityPaused(activity: Activity)

    fun onTranscationCancelled()

    fun onActivityStopped(activity: Activity)
}
