package com.payu.upisdk.util

import android.util.Log

import com.google.android.gms.internal.measurement.F4
import com.google.android.gms.internal.measurement.J4
import com.google.android.gms.measurement.internal.m0
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsInstance
import com.payu.payuanalytics.analytics.model.AnalyticsType

class PayuUtils : m0 {
    override fun zza(): Any? {
        return (F4.N.get() as J4).E()
    }

    companion object {
        @JvmField
        var analytics: AnalyticsInstance? = null

        /**
         * Returns the analytics instance, creating it on first use.
         *
         * @return the analytics instance
         */
        @JvmStatic
        fun getAnalytics(): AnalyticsInstance? {
            // Built once; later calls return the same instance unless analytics is reassigned from
            // outside.
            if (analytics == null) {
                val name = "com.payu.upisdk" + AnalyticsType.PAYU_ANALYTICS.name
                val config = AnalyticsConfig()
                // config.name becomes "com.payu.upisdkPAYU_ANALYTICS".
                config.name = name

                // the map is created here, so a new analytics instance is always made
                val analyticsInstances = HashMap<String, AnalyticsInstance>()
                val type = AnalyticsType.PAYU_ANALYTICS
                val key = config.name + type
                val analyticsInstance: AnalyticsInstance?
                if (analyticsInstances[key] == null) {
                    analyticsInstance = AnalyticsInstance(config)
                    analyticsInstances[key] = analyticsInstance
                } else {
                    analyticsInstance = null
                }
                analytics = analyticsInstance
            }

            return analytics
        }

        /**
         * Log debug .
         *
         * @param message the message to log
         */
        @JvmStatic
        @Synchronized
        fun logDebug(message: String) {
            // By default Android reports the PAYU tag as not loggable below INFO, so nothing is
            // written until its level is lowered, for example with setprop log.tag.PAYU DEBUG.
            if (Log.isLoggable("PAYU", Log.DEBUG)) {
                Log.d("PAYU", message)
            }
        }

        /**
         * Log verbose .
         *
         * @param message the message to log
         */
        @JvmStatic
        @Synchronized
        fun logVerbose(message: String) {
            if (Log.isLoggable("PAYU", Log.VERBOSE)) {
                Log.v("PAYU", message)
            }
        }

        /**
         * Decodes a ZigZag-encoded long back to its signed value.
         *
         * @param encoded the ZigZag-encoded value
         * @return the decoded long
         */
        @JvmStatic
        fun decodeZigZagLong(encoded: Long): Long {
            // Even inputs map to non-negative values and odd inputs to negative ones: 4 gives 2, 3
            // gives -2, 1 gives -1, 0 gives 0.
            return encoded ushr 1 xor -(encoded and 1)
        }

        /**
         * Decodes a ZigZag-encoded int back to its signed value.
         *
         * @param encoded the ZigZag-encoded value
         * @return the decoded int
         */
        @JvmStatic
        fun decodeZigZagInt(encoded: Int): Int {
            // Same mapping as the long version; ushr shifts in a zero, so the sign comes only from
            // the low bit.
            return encoded ushr 1 xor -(encoded and 1)
        }
    }
}
