/*
 * Base fragment that inflates getLayoutId and runs the setup chain initView, initData,
 * initListener, requestData, either from onViewCreated or on the first onResume, as the
 * constructor flag chooses. It also keeps its hidden state across recreation and offers a back
 * handler that pops the parent back stack.
 */
package com.cysavan.presentation.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

import com.hileia.common.utils.XLog

abstract class BaseLazyFragment @JvmOverloads constructor(lazyLoad: Boolean = true) :
    Fragment(), IFragment {
    protected open var TAG = this::class.java.simpleName
    /**
     * False for lazy fragments until the first onResume runs the chain. When true, tryLoad runs
     * the chain on each view creation and lazyLoad does nothing.
     */
    private var isNeedLoad: Boolean = !lazyLoad
    private val stateSaveIsHidden = "STATE_SAVE_IS_HIDDEN"

    /**
     * The callback is registered with this fragment as lifecycle owner, so the dispatcher drops it
     * when the fragment is destroyed. The pop runs whether or not onBackPressed is given, and a
     * failed pop is only logged.
     */
    fun setOnHandleBackPressed(type: Boolean = true, onBackPressed: (() -> Unit)? = null) {
        val handle = object : OnBackPressedCallback(type) {
            override fun handleOnBackPressed() {
                if (isEnabled) {
                    onBackPressed?.invoke()
                }
                try {
                    parentFragmentManager.popBackStack()

                } catch(e: Exception) {
                    XLog.e(TAG, "===handleOnBackPressed error:${e.message}")
                }
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, handle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only after recreation: it reapplies the hidden flag stored by
        // onSaveInstanceState and commits with state loss allowed.
        if (savedInstanceState != null) {
            val isSupportHidden = savedInstanceState.getBoolean(stateSaveIsHidden)
            parentFragmentManager.beginTransaction().apply {
                if (isSupportHidden) {
                    hide(this@BaseLazyFragment)
                } else {
                    show(this@BaseLazyFragment)
                }
            }.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tryLoad()
    }

    override fun onInVisible() {
    }

    override fun onVisible() {
    }

    override fun onResume() {
        super.onResume()
        lazyLoad()
    }

    /**
     * Example with the default lazy flag: the first resume runs the chain and sets the flag, later
     * resumes skip it, and a recreated view then runs the chain through tryLoad.
     */
    protected open fun lazyLoad() {
        if (!isNeedLoad) {
            XLog.i(TAG, "lazyLoad")
            initView()
            initData()
            initListener()
            requestData()
            isNeedLoad = true
        }
    }

    protected open fun tryLoad() {
        if (isNeedLoad) {
            XLog.i(TAG, "tryLoad")
            initView()
            initData()
            initListener()
            requestData()
        }
    }

    protected abstract fun getLayoutId(): Int

    override fun initView() {

    }

    override fun initData() {

    }

    override fun initListener() {

    }

    override fun requestData() {

    }

    override fun refreshView() {

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(stateSaveIsHidden, isHidden)
    }

}
