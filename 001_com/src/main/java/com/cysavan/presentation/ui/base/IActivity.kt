package com.cysavan.presentation.ui.base

/**
 * The steps of a screen: views once the layout is set, then data, listeners and the first request once
 * the permissions are granted; refreshView redraws from the data.
 */
interface IActivity {
    fun initView()

    fun initData()

    fun initListener()

    fun requestData()

    fun refreshView()
}
