package com.cysavan.publiclib.widget.interpolator

import android.view.animation.PathInterpolator

/**
 * Material's standard curve: quick start, long ease out.
 */
class FastOutSlowInInterpolator : PathInterpolator(0.4f, 0f, 0.2f, 1f)
