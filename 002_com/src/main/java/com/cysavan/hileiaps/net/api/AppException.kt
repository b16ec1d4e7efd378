package com.cysavan.hileiaps.net.api

/**
 * A failed backend request; [errorMsg] is the server's message when it sent one.
 */
class AppException(val errorMsg: String?, cause: Throwable? = null) : Exception(errorMsg, cause)
