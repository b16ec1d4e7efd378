package com.cysavan.hileiaps.utils

import com.cysavan.hileiaps.net.api.AppException
import com.google.gson.JsonParser
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

fun Disposable.addTo(c: CompositeDisposable): Disposable {
    c.add(this)
    return this
}

/**
 * Runs [request] (a failure to even build it included) on the io scheduler and answers on the main thread: [onSuccess] with the body
 * (null when the server sent none: collected in a list, which holds a null where Rx would not),
 * or [onError] with the server's message.
 */
fun <T> requestObservable(
    request: () -> Observable<T>,
    onSuccess: (T?) -> Unit,
    onError: (AppException) -> Unit
): Disposable = Observable.defer { request() }
    .toList()
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe({ onSuccess(it.firstOrNull()) }, { onError(toAppException(it)) })

/** An HTTP error's JSON "message", else the failure's own message. */
private fun toAppException(e: Throwable): AppException {
    val body = (e as? HttpException)?.response()?.errorBody()?.string()
    val message = runCatching { JsonParser.parseString(body).asJsonObject.get("message").asString }.getOrNull()
    return AppException(message ?: e.message, e)
}
