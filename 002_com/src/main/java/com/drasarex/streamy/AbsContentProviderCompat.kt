/*
 * Base ContentProvider whose query, getType, insert, delete and update each write one info line to
 * XLogger under a shared tag, then stop. Each line names the concrete class, the method and its
 * arguments, and the calling package where the platform version allows it. Subclasses such as the
 * activity-stack provider override the operations they actually serve. They still inherit logging
 * for the rest.
 */
package com.drasarex.streamy

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Build

import com.alibaba.fastjson.JSON
import com.drasarex.streamy.external_common_jdk.mutate
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger

abstract class AbsContentProviderCompat : ContentProvider() {

	override fun query(
		uri: Uri,
		projection: Array<out String>?,
		selection: String?,
		selectionArgs: Array<out String>?,
		sortOrder: String?
	): Cursor? {

		// Arrays are serialised with fastjson so their elements appear in the log. callingPackage
		// needs API 19 (KITKAT) and callingPackageUnchecked needs API 30 (R); on older versions
		// the log shows null for them instead of calling the missing API.
		XLogger.i(
			"inter_common2403071700",
			"${this.toStringByVeracityClass()}#query -> Uri:${uri.toString()} | projection:${JSON.toJSONString(projection)} | selection:$selection | selectionArgs:${JSON.toJSONString(selectionArgs)} | sortOrder:$sortOrder | getCallingPackage:${if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) callingPackage else null} | getCallingPackageUnchecked:${if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) callingPackageUnchecked else null} | "
		)

		TODO("Not yet implemented")
	}

	override fun getType(uri: Uri): String? {
		// getType has no projection or selection, so only the Uri and caller details are logged.
		XLogger.i(
			"inter_common2403071700",
			"${this.toStringByVeracityClass()}#getType -> Uri:${uri.toString()} | getCallingPackage:${if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) callingPackage else null} | getCallingPackageUnchecked:${if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) callingPackageUnchecked else null} | "
		)
		TODO("Not yet implemented")
	}

	override fun insert(uri: Uri, values: ContentValues?): Uri? {
		// Only the key set of values is passed to fastjson, so column names are logged but the
		// inserted data itself never reaches the log; a null values argument logs as null.
		XLogger.i(
			"inter_common2403071700",
			"${this.toStringByVeracityClass()}#insert -> Uri:${uri.toString()} | values:${values?.keySet()?.mutate { m -> JSON.toJSONString(m) }} | getCallingPackage:${if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) callingPackage else null} | getCallingPackageUnchecked:${if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) callingPackageUnchecked else null} | "
		)
		TODO("Not yet implemented")
	}

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
		// Logs the selection text and its arguments separately, so a placeholder and the value
		// bound to it can be matched in the log.
		XLogger.i(
			"inter_common2403071700",
			"${this.toStringByVeracityClass()}#delete -> Uri:${uri.toString()} | selection:$selection | selectionArgs:${JSON.toJSONString(selectionArgs)} | getCallingPackage:${if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) callingPackage else null} | getCallingPackageUnchecked:${if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) callingPackageUnchecked else null} | "
		)
		TODO("Not yet implemented")
	}

	override fun update(
		uri: Uri,
		values: ContentValues?,
		selection: String?,
		selectionArgs: Array<out String>?
	): Int {
		// Like insert, update logs only the keys of values, followed by the selection and its
		// arguments.
		XLogger.i(
			"inter_common2403071700",
			"${this.toStringByVeracityClass()}#update -> Uri:${uri.toString()} | values:${values?.keySet()?.mutate { m -> JSON.toJSONString(m) }} | selection:$selection | selectionArgs:${JSON.toJSONString(selectionArgs)} | getCallingPackage:${if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) callingPackage else null} | getCallingPackageUnchecked:${if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) callingPackageUnchecked else null} | "
		)
		TODO("Not yet implemented")
	}
}
