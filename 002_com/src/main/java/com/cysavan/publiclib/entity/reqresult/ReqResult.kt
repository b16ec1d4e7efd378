package com.cysavan.publiclib.entity.reqresult

/**
 * A request's result; status 1 means OK.
 */
class ReqResult<T> {
    var status: Int = 0
    var data: T? = null
}
