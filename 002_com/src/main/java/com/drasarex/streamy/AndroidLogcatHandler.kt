/*
 * ILogcatHandler that forwards info and error lines to android.util.Log. The Application can
 * filter them by tag through the nested Handler interface.
 */
package com.drasarex.streamy

import android.util.Log

import com.drasarex.streamy.log.ILogcatHandler
import com.drasarex.streamy.utils.UtilsApp

class AndroidLogcatHandler : ILogcatHandler {

	/**
	 * Implemented by the Application class to choose which tags reach logcat.
	 */
	interface Handler {

		fun shouldLogcatByTag(tag : String) : Boolean
	}

	private val handler by lazy {
		// Null when the Application is not a Handler or cannot be obtained; resolved once and
		// cached.
		UtilsApp.getApplicationByReflect() as? Handler
	}

	override fun i(tag: String, message: String) {
		// Comparing with false means a missing handler logs every tag; only an explicit false
		// suppresses the line.
		if(handler?.shouldLogcatByTag(tag) != false) {
			Log.i(tag, message)
		}
	}

	override fun e(tag: String, message: String, error : Throwable?) {
		if(handler?.shouldLogcatByTag(tag) != false) {
			Log.e(tag, message, error)
		}
	}
}
