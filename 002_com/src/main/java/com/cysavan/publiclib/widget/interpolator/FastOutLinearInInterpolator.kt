package com.cysavan.publiclib.widget.interpolator

import android.view.animation.PathInterpolator

/**
 * Material's exit curve: accelerates to full speed.
 */
class FastOutLinearInInterpolator : PathInterpolator(0.4f, 0f, 1f, 1f)
