package com.cysavan.presentation.ui.base

/**
 * The steps of a fragment (see [IActivity]), and its turns between shown and hidden.
 */
interface IFragment : IActivity {
    fun onVisible()

    fun onInVisible()
}
