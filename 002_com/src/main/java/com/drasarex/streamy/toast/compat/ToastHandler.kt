/*
 * Shows queued toasts one at a time on the main thread through a single BaseToastCompat.
 * Construction sets the view and absolute gravity once. add puts data in a bounded queue, and show
 * starts a display cycle if none is running. Each cycle displays the queue head, waits through a
 * continue message, removes it and moves to the next, and the volatile isShow flag allows one
 * cycle until the queue empties or a cancel message clears it.
 */
package com.drasarex.streamy.toast.compat

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.content.res.Resources
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import com.drasarex.streamy.toast.style.IToastStyle
import java.util.concurrent.ArrayBlockingQueue

/**
 * This is the wait before the first display, and it is also added to each toast's time on screen.
 */
private const val DELAY_TIMEOUT = 300L

internal open class ToastHandler(
    application: Application,
    toastStyle: IToastStyle,
    private val mToast: BaseToastCompat
) : Handler(Looper.getMainLooper()) {
    /**
     * 消息队列
     */
    private val mQueue: ArrayBlockingQueue<ToastData> by lazy {
        // Holds at most three pending toasts, and add evicts the oldest to make room.
        ArrayBlockingQueue(3)
    }

    /**
     * 短时超时时间
     */
    val Short_Duration_Timeout = 2000L

    /**
     * 长时超时时间
     */
    val Long_Duration_Timeout = 3500L

    /**
     * 是否在展示
     */
    @Volatile
    private var isShow = false

    init {
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#init -> setView")
        mToast.cancel()
        val view = toastStyle.rootViewByToastStyle?.let { rootView ->
            if (rootView.context != rootView.context.applicationContext) {
                XLogger.e("inter_common2403071700", "${toStringByVeracityClass()}#init -> 必须使用Application类型Context|${rootView.context}")
                null
            } else {
                rootView
            }
        }
        if (view != null) {
            mToast.setView(view)
        } else {
            throw IllegalStateException("${toStringByVeracityClass()} -> Views cannot be empty")
        }
        XLogger.i("inter_common2403071700", "${toStringByVeracityClass()}#init -> setGravity")
        // On API 17 and above, relative START/END gravity is resolved against the system layout
        // direction, while older versions use it unchanged.
        val absoluteGravity = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Gravity.getAbsoluteGravity(
                toastStyle.gravityByToastStyle,
                Resources.getSystem().configuration.layoutDirection
            )
        } else {
            toastStyle.gravityByToastStyle
        }
        mToast.setGravity(
            absoluteGravity,
            toastStyle.xOffsetByToastStyle,
            toastStyle.yOffsetByToastStyle
        )
    }

    fun add(toastData: ToastData) {
        // Equal data already queued is skipped. When the queue is full, the head is dropped: with
        // A, B and C queued, adding D leaves B, C and D.
        if (mQueue.isEmpty() || !mQueue.contains(toastData)) {
            if (!mQueue.offer(toastData)) {
                mQueue.poll()
                mQueue.offer(toastData)
            }
        }
    }

    /**
     * The toast on screen, taken from the head of the queue.
     */
    private var showing: ToastData? = null

    fun show() {
        if (!isShow) {
            isShow = true
            sendEmptyMessageDelayed(Type.TYPE_SHOW.typeValue, DELAY_TIMEOUT)
        }
    }

    override fun handleMessage(msg: Message) {
        if (msg.what == Type.TYPE_SHOW.typeValue) {
            // Peek, not poll, so the head stays queued while it is on screen and leaves on the
            // continue message.
            val toastData: ToastData? = mQueue.peek()
            showing = toastData
            if (toastData != null) {
                mToast.setToastText(toastData.message, toastData.extra)
                mToast.show()
                // Trimmed text longer than 20 characters stays 3500 ms, so the next step fires
                // after 3800 ms, while shorter text moves on after 2300 ms.
                val duringTime =
                    if (toastData.message.trim().length > 20) Long_Duration_Timeout else Short_Duration_Timeout
                sendEmptyMessageDelayed(Type.TYPE_CONTINUE.typeValue, DELAY_TIMEOUT + duringTime)
            } else {
                // Resetting the flag lets the next show call start a new cycle.
                isShow = false
            }
        } else if (msg.what == Type.TYPE_CONTINUE.typeValue) {
            // A full queue may have dropped the toast on screen already; only that toast leaves
            // here, so no pending toast is lost unseen.
            if (mQueue.peek() === showing) mQueue.poll()
            if (!mQueue.isEmpty()) {
                // The next toast follows without the initial 300 ms wait.
                sendEmptyMessage(Type.TYPE_SHOW.typeValue)
            } else {
                isShow = false
            }
        } else if (msg.what == Type.TYPE_CANCEL.typeValue) {
            isShow = false
            mQueue.clear()
            mToast.cancel()
        }
    }
}
