package com.payu.socketverification.interfaces

/**
 * Listener for socket callback and error
 */
interface PayUSocketEventListener {
    fun onSocketCreated()

    fun errorReceived(code: Int, message: String)
}
