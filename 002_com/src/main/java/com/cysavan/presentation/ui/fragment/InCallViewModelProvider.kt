/*
 * Supplies the InCallViewModel held by the fragment's activity. requireActivity throws when the
 * fragment is detached, and the cast fails unless the host is a CallingActivity.
 */
package com.cysavan.presentation.ui.fragment

import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.presentation.ui.viewmodel.InCallViewModel

class InCallViewModelProvider(private val fragment: CallingVideoFragment) :
    () -> InCallViewModel {
    override fun invoke(): InCallViewModel {
        return (fragment.requireActivity() as CallingActivity).mViewModel
    }

}
