package com.cysavan.hileiaps.manager.data

/**
 * A request's result for a screen: success with [data], or failure with [errorMSg].
 */
class UpdateUiState<T>(isSuccess: Boolean, val memberList: T? = null, val errorMsg: String? = null) {
    private val ok = isSuccess

    @get:JvmName("getIsSuccessProp")
    val isSuccess get() = ok

    fun isSuccess() = ok

    val data: T? get() = memberList

    val errorMSg: String? get() = errorMsg
}
