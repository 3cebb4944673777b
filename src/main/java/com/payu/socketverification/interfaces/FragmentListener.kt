package com.payu.socketverification.interfaces

/**
 * Listener of the caller's fragment, handed on from SocketHandler to VerifyHandler
 */
interface FragmentListener
