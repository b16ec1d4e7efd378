/*
 * Click listener that calls openMuteAll on the HiLeiaPS singleton when onMultiClick fires.
 */
package com.cysavan.presentation.ui.fragment

import android.view.View

import com.cysavan.hileiaps.manager.HiLeiaPS
import com.cysavan.publiclib.utils.OnMultiClickListener

class MuteAllClickListener : OnMultiClickListener() {
    override fun onMultiClick(v: View?) {
        HiLeiaPS.getInstance().openMuteAll()
    }
}
