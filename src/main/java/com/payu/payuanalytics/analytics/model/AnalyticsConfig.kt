package com.payu.payuanalytics.analytics.model

/**
 * Configuration of an analytics instance; its name names the store of the events
 */
class AnalyticsConfig {
    @JvmField
    var name: String? = null
}
