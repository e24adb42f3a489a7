package com.selvolio.chainup.app

/**
 * Shared constants. The otype values select the kind of verification code the server sends.
 */
class AppConstant {
    companion object {
        /** Seconds before a verification code may be requested again. */
        val codeTimeOut = 60

        val MOBILE_LOGIN = 16
        val EMAIL_LOGIN = 16
        val FIND_PWD_EMAIL = 3
        val FIND_PWD_MOBILE = 5
        val BIND_EMAIL_EMAIL = 2
        val CHANGE_EMAIL = 3
        val CRYPTO_WITHDRAW = 15
    }
}
