package com.payu.payuanalytics.analytics.model

import com.payu.payuanalytics.analytics.utils.EncryptedPreferences

/**
 * Analytics of one config: each logged event is kept, in order, one a line, in the encrypted
 * preferences named after the config
 */
class AnalyticsInstance(@JvmField val config: AnalyticsConfig) {
    private val store by lazy { EncryptedPreferences(config.name) }

    /**
     * To keep an event
     *
     * @param event the event
     */
    @Synchronized
    fun log(event: String) {
        val kept = store.getString(EVENTS)
        store.sharedPreferences?.edit()
            ?.putString(EVENTS, if (kept.isEmpty()) event else kept + "\n" + event)
            ?.apply()
    }

    private companion object {
        const val EVENTS = "events"
    }
}
