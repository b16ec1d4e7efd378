package com.cysavan.presentation.ui.fragment

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * A DialogFragment whose show and dismiss never throw for a lost state. Showing is skipped while
 * it is added or once the manager has saved its state; dismissing is skipped while it is not
 * added, and otherwise allowed to lose state. The removal runs with the manager's next pending
 * transactions, so the fragment stays added until then. A copy that the manager re-creates with its
 * activity has none of the data or screen it was shown with, so it closes.
 */
open class ProxyDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        if (isAdded || manager.isStateSaved) return
        super.showNow(manager, tag)
    }

    override fun dismiss() {
        if (!isAdded) return
        dismissAllowingStateLoss()
    }
}
