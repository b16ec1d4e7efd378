package com.cysavan.hileiaps.manager.data

/**
 * A request's result for a screen: success with [data], or failure with [errorMSg].
 */
class UpdateUiState<T>(
    @get:JvmName("getIsSuccessProp") val isSuccess: Boolean,
    val memberList: T? = null,
    val errorMsg: String? = null
) {
    fun isSuccess() = isSuccess

    val data: T? get() = memberList

    val errorMSg: String? get() = errorMsg
}
