/*
 * Pairs a video view with the user id it belongs to.
 */
package com.cysavan.presentation.ui.adapter.record

import android.view.View

data class GridVideo(val videoView: View, val userId: String)
