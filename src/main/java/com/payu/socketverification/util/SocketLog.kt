package com.payu.socketverification.util

import android.content.Context

import com.payu.upisdk.util.PayuUtils

import org.json.JSONObject

object SocketLog {
    /**
     * Log verbose, written only when the PAYU tag is loggable
     *
     * @param text the text
     */
    @JvmStatic
    fun logVerbose(text: String) {
        PayuUtils.logVerbose(text)
    }

    /**
     * Builds the analytics event that AnalyticsInstance.log keeps
     *
     * @return the event as JSON text
     */
    @JvmStatic
    fun getAnalyticsEvent(
        context: Context,
        type: String,
        event: String,
        transactionId: String?,
        sessionId: String?
    ): String {
        return JSONObject()
            .put("packageName", context.packageName)
            .put("type", type)
            .put("event", event)
            .put("transactionId", transactionId)
            .put("sessionId", sessionId)
            .put("time", System.currentTimeMillis())
            .toString()
    }
}
