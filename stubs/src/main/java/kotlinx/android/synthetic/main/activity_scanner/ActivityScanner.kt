// Stand-in for the kotlin-android-extensions synthetic view properties of layout activity_scanner.
package kotlinx.android.synthetic.main.activity_scanner

import android.app.Activity
import android.widget.TextView
import com.cysavan.hileia.R
import com.cysavan.hileiaps.scanner.QRCodeView

val Activity.zxingView: QRCodeView
    get() = findViewById(R.id.zxingView)

val Activity.scanner_back: TextView
    get() = findViewById(R.id.scanner_back)
