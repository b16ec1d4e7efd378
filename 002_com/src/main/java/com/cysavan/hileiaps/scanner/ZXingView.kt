/*
 * Decodes QR codes from the luma frames QRCodeView hands over, using one ZXing reader limited to
 * QR and told to try harder.
 */
package com.cysavan.hileiaps.scanner

import android.content.Context
import android.util.AttributeSet
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * The QR scanner of the scan screen, decoding with ZXing.
 */
class ZXingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : QRCodeView(context, attrs) {

    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true))
    }

    override fun processData(luma: ByteArray, width: Int, height: Int): String? {
        // The crop spans the whole frame, with left and top at 0, and false means no mirroring.
        val source = PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false)
        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: NotFoundException) {
            null
        } finally {
            // Resets after each attempt so one decode's state does not carry over to the next
            // frame.
            reader.reset()
        }
    }
}
