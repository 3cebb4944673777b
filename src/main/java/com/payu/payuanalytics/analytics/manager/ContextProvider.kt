package com.payu.payuanalytics.analytics.manager

import android.content.Context

/**
 * Holds the application context that the program hands over when it starts
 */
object ContextProvider {
    private lateinit var appContext: Context

    @JvmStatic
    fun setContext(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun getContext(): Context = appContext
}
