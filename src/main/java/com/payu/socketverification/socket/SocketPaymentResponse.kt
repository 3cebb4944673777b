package com.payu.socketverification.socket

/**
 * The parts of the payment response that the socket verification uses
 */
class SocketPaymentResponse {
    @JvmField
    var pushServiceUrl: String? = null

    @JvmField
    var referenceId: String? = null

    @JvmField
    var sdkUpiPushExpiry: String? = null

    @JvmField
    var sdkUpiVerificationInterval: String? = null

    @JvmField
    var upiServicePollInterval: String? = null
}
