package com.cysavan.presentation.navigation

import android.app.Activity
import androidx.core.app.ActivityCompat
import com.cysavan.hileia.R

class NavigatorBack {
    companion object {
        /**
         * A null activity does nothing; the exit animation is set after finishing so it replaces
         * the default close transition.
         */
        fun navigateBackCommon(context: Activity?) {
            context?.let {
                ActivityCompat.finishAfterTransition(it)
                it.overridePendingTransition(
                    R.anim.activity_out_enter,
                    R.anim.activity_out_exit
                )
            }
        }
    }
}
