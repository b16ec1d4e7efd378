package com.cysavan.publiclib.utils.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaScannerConnection
import android.view.View
import io.reactivex.Observable
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Saving pictures of views. Each observable does its work when subscribed and emits the saved
 * file's path, or "" when the bitmap could not be encoded; a file that cannot be written ends it
 * with FileNotFoundException.
 */
object ImageUtils {

    /**
     * The view as drawn now; whiteBackground fills what the view leaves transparent with white.
     * Null while the view has no size.
     */
    fun createBitmapFromView(v: View, whiteBackground: Boolean): Bitmap? {
        if (v.width <= 0 || v.height <= 0) return null
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (whiteBackground) canvas.drawColor(Color.WHITE)
        v.draw(canvas)
        return bitmap
    }

    /**
     * Saves the bitmap as a new PNG in dir, named by the time; notifyGallery has the media
     * scanner index it.
     */
    fun observableSaveImage(ctx: Context, dir: String, bmp: Bitmap, notifyGallery: Boolean): Observable<String> {
        val name = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + ".png"
        return observableSaveLatestImage(ctx, dir, name, bmp, notifyGallery)
    }

    /**
     * Saves the bitmap as dir/fileName, replacing it: JPEG for a .jpg/.jpeg name, PNG otherwise.
     */
    fun observableSaveLatestImage(
        ctx: Context, dir: String, fileName: String, bmp: Bitmap, notifyGallery: Boolean
    ): Observable<String> = Observable.fromCallable {
        File(dir).mkdirs()
        val file = File(dir, fileName)
        val jpeg = fileName.endsWith(".jpg", true) || fileName.endsWith(".jpeg", true)
        val written = FileOutputStream(file).use {
            bmp.compress(if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, 90, it)
        }
        if (!written) return@fromCallable ""
        if (notifyGallery) MediaScannerConnection.scanFile(ctx, arrayOf(file.absolutePath), null, null)
        file.absolutePath
    }

    /**
     * Copies the file at srcPath to dir/fileName.
     */
    fun observableSaveFile(dir: String?, fileName: String, srcPath: String): Observable<String> =
        Observable.fromCallable {
            val target = File(dir, fileName)
            target.parentFile?.mkdirs()
            File(srcPath).copyTo(target, overwrite = true).absolutePath
        }
}
