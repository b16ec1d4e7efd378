// Stand-in for the kotlin-android-extensions synthetic view properties of layout activity_preview_picture.
package kotlinx.android.synthetic.main.activity_preview_picture

import android.app.Activity
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.cysavan.hileia.R

val Activity.vp_preview: ViewPager2
    get() = findViewById(R.id.vp_preview)

val Activity.num_indicator: TextView
    get() = findViewById(R.id.num_indicator)
