package com.payu.socketverification.bean

import com.payu.socketverification.interfaces.PayUSocketEventListener

/**
 * The socket session shared by the handlers: the listener of the socket's callbacks and errors
 */
enum class SocketSession {
    SINGLETON;

    @JvmField
    var socketEventListener: PayUSocketEventListener? = null
}
