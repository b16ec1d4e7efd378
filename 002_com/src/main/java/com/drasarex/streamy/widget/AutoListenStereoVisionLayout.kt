package com.drasarex.streamy.widget

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams

import com.drasarex.streamy.getScreenDisplayRect
import com.drasarex.streamy.external_common.getRectInScreen
import com.drasarex.streamy.external_common_jdk.toStringByVeracityClass
import com.drasarex.streamy.log.XLogger
import com.cysavan.hileia.R

/**
 * Hosts two children from generateChildView side by side. In stereo each child is half the screen
 * wide, otherwise each is the full screen width.
 */
abstract class AutoListenStereoVisionLayout<ChildView : View> constructor(
	context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

	protected val leftChildView: ChildView
	protected val rightChildView: ChildView

	init {
		leftChildView = generateChildView(context)
		addView(leftChildView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)).apply {
			// The tag lets ofStereoVisionType on any descendant tell which eye it belongs to.
			// changeWithinScreenSizeConfication checks that both tags are present.
			leftChildView.setTag(R.id.auto_listen_stereo_vision, StereoVisionType.Left)
		}
		
		rightChildView = generateChildView(context)
		addView(rightChildView, 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)).apply {
			rightChildView.setTag(R.id.auto_listen_stereo_vision, StereoVisionType.Right)
		}
	}

	/**
	 * The app-level callback and the View override below both trigger the same resize, so sizes
	 * follow either source.
	 */
	private val componentCallbacks = object : ComponentCallbacks {
		override fun onConfigurationChanged(newConfig: Configuration) {
			"${this@AutoListenStereoVisionLayout.toStringByVeracityClass()}[$context] -> ComponentCallbacks#onConfigurationChanged".also {
				XLogger.i("inter_common2403071700", it)
				this@AutoListenStereoVisionLayout.changeWithinScreenSizeConfication()
			}
		}

		override fun onLowMemory() = Unit
	}

	abstract fun generateChildView(context: Context): ChildView

	abstract fun getHeightLayoutParams(): Int

	open fun <T> updateWithinStereoVision(update: (ChildView) -> T) = listOf(update(leftChildView), update(rightChildView))

	override fun onAttachedToWindow() {
		"${toStringByVeracityClass()}[$context] -> onAttachedToWindow:${getRectInScreen()}".also {
			XLogger.i("inter_common2403071700", it)
			super.onAttachedToWindow()
			
			// Paired with the unregister in onDetachedFromWindow so the context does not keep
			// holding this callback.
			context.registerComponentCallbacks(componentCallbacks)
			// Sizes are applied at once, since no configuration change may arrive after attach.
			changeWithinScreenSizeConfication()
		}
	}

	override fun onDetachedFromWindow() {
		context.unregisterComponentCallbacks(componentCallbacks)
		super.onDetachedFromWindow()
		
		"${toStringByVeracityClass()}[$context] -> onDetachedFromWindow.left渲染区域(左上-右下)".also {
			XLogger.i("inter_common2403071700", "$it:${leftChildView.x},${leftChildView.y}-${leftChildView.x + leftChildView.measuredWidth},${leftChildView.y + leftChildView.measuredHeight}")
		}
		"${toStringByVeracityClass()}[$context] -> onDetachedFromWindow.right渲染区域(左上-右下)".also {
			XLogger.i("inter_common2403071700", "$it:${rightChildView.x},${rightChildView.y}-${rightChildView.x + rightChildView.measuredWidth},${rightChildView.y + rightChildView.measuredHeight}")
		}
	}

	private fun changeWithinScreenSizeConfication() {
		check(
			leftChildView.getTag(R.id.auto_listen_stereo_vision) is StereoVisionType
					&& rightChildView.getTag(R.id.auto_listen_stereo_vision) is StereoVisionType
		) { "tag not match StereoVisionType|版本:1.0.5,路径:internal_common,提交记录:4b18f0e,分支:beta,仓库:git@git.example:dev/StreamyDevKits.git" }
		
		val screenWidth = context.getScreenDisplayRect(false).width()
		val isStereo = getStereoVision()
		"${toStringByVeracityClass()}[$context].onConfigurationChanged".let { tag ->
			"${tag} -> isStereo:${isStereo}|screenWidth:${screenWidth}".also {
				XLogger.i("inter_common2403071700", it)
			}
		}
		
		// 立体视觉下左右各占半屏
		leftChildView.updateLayoutParams<LayoutParams> {
			// For example, screenWidth 1920 in stereo gives 960 per child. An odd 1921 gives 960
			// each, leaving one pixel unused.
			width = if (isStereo) {
				screenWidth / 2
			} else {
				screenWidth
			}
			height = getHeightLayoutParams()
		}
		rightChildView.updateLayoutParams<LayoutParams> {
			width = if (isStereo) {
				screenWidth / 2
			} else {
				screenWidth
			}
			height = getHeightLayoutParams()
		}
	}

	override fun onConfigurationChanged(newConfig: Configuration?) {
		super.onConfigurationChanged(newConfig)
		"${toStringByVeracityClass()}[$context] -> View#onConfigurationChanged".also {
			XLogger.i("inter_common2403071700", it)
		}
		
		changeWithinScreenSizeConfication()
	}

	protected open fun getStereoVision(): Boolean {
		// Reflection is used here. getDeclaredMethod throws NoSuchMethodException if WindowManager
		// has no such method.
		val method = WindowManager::class.java.getDeclaredMethod("getStereoVision")
		val wm = ContextCompat.getSystemService(context, WindowManager::class.java)
		// This is true only when the result's string parses as "true", ignoring case. A null
		// result gives false.
		val isStereo = method.invoke(wm)?.let {
			java.lang.Boolean.parseBoolean(it.toString())
		} == true
		return isStereo
	}
	
}

/**
 * 取视图或其最近的父视图上标记的立体视觉类型
 */
fun View.ofStereoVisionType(): StereoVisionType? =
	(getTag(R.id.auto_listen_stereo_vision) as? StereoVisionType)
		?: (parent as? View)?.ofStereoVisionType()
