/*
 * Kinds of analytics; a single constant is defined.
 */
package com.payu.payuanalytics.analytics.model

enum class AnalyticsType {
    PAYU_ANALYTICS
}
