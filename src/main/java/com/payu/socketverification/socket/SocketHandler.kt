/*
 * Builds one shared websocket connection for a UPI payment and hands it, with the payment's
 * identifiers, timing values and caller activity, to VerifyHandler, which then receives the socket
 * events. `createSocket` must run before `startSocketEvents`; otherwise `startSocketEvents` finds
 * no socket and reports error 1003 to the listener. The socket, payment response, activity and
 * fragment listener are kept as fields of the single instance, while the event listener lives in
 * `SocketSession.SINGLETON`, which later calls read. The activity callbacks dismiss the progress
 * dialog, and on destroy the instance is dropped so the next `getInstance` call builds a new one.
 */
package com.payu.socketverification.socket

import android.app.Activity
import android.os.Handler
import android.util.Log
import android.view.View

import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsInstance
import com.payu.payuanalytics.analytics.model.AnalyticsType

import com.payu.socketverification.bean.SocketSession
import com.payu.socketverification.interfaces.ActivityCallbacks
import com.payu.socketverification.interfaces.FragmentListener
import com.payu.socketverification.interfaces.PayUSocketEventListener
import com.payu.socketverification.util.SocketLog

import io.socket.client.IO
import io.socket.client.Socket

import java.net.URISyntaxException

/**
 * Singleton Class Socket Handler has all socket api methods
 *
 */
class SocketHandler : BaseSocketHandler(), ActivityCallbacks {
    /**
     * Null until `createSocket` succeeds; `startSocketEvents` checks it and reports error 1003
     * while it is null.
     */
    @JvmField
    var socket: Socket? = null

    /**
     * Kept so that `startSocketEvents` can copy its expiry, interval and URL values into
     * VerifyHandler's poll timings.
     */
    @JvmField
    var paymentResponse: SocketPaymentResponse? = null

    /**
     * Set by both `createSocket` overloads and cleared on destroy; while it is null, finishing or
     * destroyed, `startSocketEvents` does nothing.
     */
    @JvmField
    var activity: Activity? = null

    /**
     * Only the four-argument `createSocket` sets this, so the three-argument overload leaves any
     * earlier value in place.
     */
    @JvmField
    var fragmentListener: FragmentListener? = null

    companion object {
        // instance of the class
        @Volatile
        @JvmField
        var instance: SocketHandler? = null

        /**
         * method to get the instance of the class
         *
         * @return SocketHandler
         */
        @JvmStatic
        fun getInstance(): SocketHandler {
            // The volatile read skips the lock once the instance exists; the check inside the lock
            // stops two threads that both saw null from each building an instance.
            return instance ?: synchronized(SocketHandler::class.java) {
                instance ?: SocketHandler().also { instance = it }
            }
        }
    }

    /**
     * method to create the socket
     *
     * @param socketPaymentResponse SocketPaymentResponse
     * @param activity Activity
     * @param mListener PayUSocketEventListener
     */
    fun createSocket(
        socketPaymentResponse: SocketPaymentResponse,
        activity: Activity?,
        mListener: PayUSocketEventListener?
    ) {
        // The listener is stored before `IO.socket`, the call that can throw `URISyntaxException`,
        // so the error in the catch block reaches this same `mListener`.
        val socketSession = SocketSession.SINGLETON

        try {
            val option = IO.Options()
            // `forceNew` asks the client for a fresh connection manager on each call, allows 3
            // reconnection attempts, and limits transport to websocket with no fallback.
            option.forceNew = true
            option.reconnectionAttempts = 3
            option.transports = arrayOf("websocket")
            // For example, `referenceId` "42" gives the push service URL followed by
            // "/upi-response?payuId=42".
            val baseUrl =
                socketPaymentResponse.pushServiceUrl + "/upi-response?payuId=" + socketPaymentResponse.referenceId
            this.activity = activity
            SocketLog.logVerbose("Socket URL > $baseUrl")
            this.paymentResponse = socketPaymentResponse
            socketSession.socketEventListener = mListener
            this.socket = IO.socket(baseUrl, option)
            // Reports creation only; the socket is not connected until `startSocketEvents` calls
            // `connect()`.
            mListener?.onSocketCreated()
        } catch (exception: URISyntaxException) {
            socketSession.socketEventListener?.errorReceived(
                1003,
                "Socket is not created "
            )
            SocketLog.logVerbose("Exception " + exception.message)
        }
    }

    /**
     * Same steps as the three-argument overload, plus it stores `fragmentListener`, which
     * `startSocketEvents` passes on to VerifyHandler.
     */
    fun createSocket(
        socketPaymentResponse: SocketPaymentResponse,
        activity: Activity?,
        mListener: PayUSocketEventListener?,
        fragmentListener: FragmentListener?
    ) {

        val socketSession = SocketSession.SINGLETON

        try {
            val option = IO.Options()
            option.forceNew = true
            option.reconnectionAttempts = 3
            option.transports = arrayOf("websocket")
            val baseUrl =
                socketPaymentResponse.pushServiceUrl + "/upi-response?payuId=" + socketPaymentResponse.referenceId
            this.activity = activity
            this.fragmentListener = fragmentListener
            SocketLog.logVerbose("Socket URL > $baseUrl")
            this.paymentResponse = socketPaymentResponse
            socketSession.socketEventListener = mListener
            this.socket = IO.socket(baseUrl, option)
            mListener?.onSocketCreated()
        } catch (exception: URISyntaxException) {
            socketSession.socketEventListener?.errorReceived(
                1003,
                "Socket is not created "
            )
            SocketLog.logVerbose("Exception " + exception.message)
        }
    }

    /**
     * Method which is called when caller activity is created
     *
     * @param activity Activity
     * @param listener listener for socket callback and error
     */
    override fun onActivityCreated(activity: Activity, listener: PayUSocketEventListener?) {
        // Only swaps the listener that socket events are reported to; the socket and fields are
        // untouched.
        SocketSession.SINGLETON.socketEventListener = listener
    }

    /**
     * Method which is called when caller activity is destroyed
     *
     * @param activity Activity
     */
    override fun onActivityDestroyed(activity: Activity) {
        Log.v("PAYU", "Socket onActivityDestroyed")
        // The dialog is dismissed and cleared only while it is showing; a hidden dialog stays
        // referenced.
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
                progressDialog = null
            }
        }
        SocketSession.SINGLETON.socketEventListener = null
        // Clears the listener first, then lets VerifyHandler treat the payment as cancelled, and
        // finally drops the activity and the singleton so the next `getInstance` returns a new
        // handler.
        VerifyHandler.getInstance().onTranscationCancelled()
        this.activity = null
        instance = null
    }

    override fun onActivityResume(activity: Activity) {
    }

    /**
     * Method which is called when caller activity is paused
     *
     * @param activity Activity
     */
    override fun onActivityPaused(activity: Activity) {
        Log.v("PAYU", "Socket onActivityPaused")
    }

    override fun onTranscationCancelled() {
    }

    /**
     * Method which is called when caller activity is stopped
     *
     * @param activity Activity
     */
    override fun onActivityStopped(activity: Activity) {
        Log.v("PAYU", "Socket onActivityStopped")
        // Dismisses the dialog on stop as well, so it does not stay on screen after the activity
        // is no longer visible.
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
                progressDialog = null
            }
        }
    }


    /**
     * Hands the socket to the verify handler, registers the socket callbacks,
     * connects the socket and shows the progress dialog; reports an error
     * to the listener when no socket was created
     */

    fun startSocketEvents(
        transactionId: String?,
        sessionId: String?,
        listener: PayUSocketEventListener?,
        view: View?
    ) {

        SocketLog.logVerbose("Start Socket Events ")
        // Copied to a local so the null and state checks below hold for the value actually used.
        val activity = this.activity
        // don't process socket event if caller activity is not available
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }
        val socketSession = SocketSession.SINGLETON

        val name = "com.payu.payuanalytics" + AnalyticsType.PAYU_ANALYTICS.name
        val config = AnalyticsConfig()
        config.name = name

        // the map is created here, so a new analytics instance is made on every call
        val analyticsInstances = HashMap<String, AnalyticsInstance>()
        val type = AnalyticsType.PAYU_ANALYTICS
        val key = config.name + type
        val analyticsInstance: AnalyticsInstance?
        if (analyticsInstances[key] == null) {
            // The map is always empty at this point, so this branch is always taken and
            // `analyticsInstance` is never null when logged below.
            analyticsInstance = AnalyticsInstance(config)
            analyticsInstances[key] = analyticsInstance
        } else {
            analyticsInstance = null
        }


        // Stored before the socket check, so the session reports later events to this listener
        // even when this call returns early.
        socketSession.socketEventListener = listener
        val socket = this.socket
        if (socket == null || activity.isFinishing || activity.isDestroyed) {
            listener?.errorReceived(
                1003,
                "Socket is null, please create socket before calling startSocketEvents()"
            )
            return
        }

        // VerifyHandler is its own `activityCallbacks`, and each call here overwrites its previous
        // socket, IDs, activity and handlers.
        val verifyHandler = VerifyHandler.getInstance()
        val paymentResponse = this.paymentResponse
        verifyHandler.analyticsInstance = analyticsInstance
        verifyHandler.socket = socket
        verifyHandler.transactionId = transactionId
        verifyHandler.sessionId = sessionId
        verifyHandler.activity = activity
        verifyHandler.fragmentListener = fragmentListener
        verifyHandler.activityCallbacks = verifyHandler
        verifyHandler.setProgressDialogCustomView(view)
        // `Handler()` binds to the calling thread's Looper, so this method must run on a thread
        // that has one, such as the main thread.
        verifyHandler.verificationHandler = Handler()
        verifyHandler.pollingHandler = Handler()
        // Each timing replaces the default only when the response has it; `parseLong` throws
        // `NumberFormatException` on non-numeric text, e.g. "30000" gives 30000L but "30s" throws,
        // and nothing here catches it.
        if (paymentResponse != null) {
            val pollTimings = verifyHandler.pollTimings
            if (paymentResponse.sdkUpiPushExpiry != null) {
                pollTimings.pushExpiry = java.lang.Long.parseLong(paymentResponse.sdkUpiPushExpiry)
            }
            if (paymentResponse.sdkUpiVerificationInterval != null) {
                pollTimings.verificationInterval =
                    java.lang.Long.parseLong(paymentResponse.sdkUpiVerificationInterval)
            }
            if (paymentResponse.upiServicePollInterval != null) {
                pollTimings.pollInterval = java.lang.Long.parseLong(paymentResponse.upiServicePollInterval)
            }
            if (paymentResponse.referenceId != null) {
                pollTimings.referenceId = paymentResponse.referenceId
            }
            if (paymentResponse.pushServiceUrl != null) {
                pollTimings.pushServiceUrl = paymentResponse.pushServiceUrl
            }
        }
        // Records that the socket was handed to VerifyHandler, tagged with the transaction and
        // session IDs.
        verifyHandler.analyticsInstance.log(
            SocketLog.getAnalyticsEvent(
                verifyHandler.activity.applicationContext, "upi_socket",
                "VerifyHandler_setSocket", transactionId, sessionId
            )
        )

        val verifySocket = verifyHandler.socket
        if (verifySocket != null) {
            // All three handlers are registered before `connect()`, so the first connect or error
            // event already reaches VerifyHandler with its matching `EventType`.
            verifySocket.on(
                "connect",
                SocketEmitterListener(verifyHandler, VerifyHandler.EventType.ON_CONNECT)
            )
            verifySocket.on(
                "disconnect",
                SocketEmitterListener(verifyHandler, VerifyHandler.EventType.ON_DISCONNECT)
            )
            verifySocket.on(
                "connect_error",
                SocketEmitterListener(verifyHandler, VerifyHandler.EventType.ON_CONNECT_ERROR)
            )
            // connects the socket; connect() opens it on the socket event thread
            verifySocket.connect()
            // The activity is checked again after connecting; the event is logged and the progress
            // dialog shown only while it is still alive.
            val callerActivity = verifyHandler.activity
            if (callerActivity != null && !callerActivity.isFinishing && !callerActivity.isDestroyed) {
                verifyHandler.analyticsInstance.log(
                    SocketLog.getAnalyticsEvent(
                        callerActivity.applicationContext, "upi_socket",
                        "VerifyHandler_initSocket", verifyHandler.transactionId, verifyHandler.sessionId
                    )
                )
                verifyHandler.showProgressDialog(callerActivity)
            }
        }
    }

}
