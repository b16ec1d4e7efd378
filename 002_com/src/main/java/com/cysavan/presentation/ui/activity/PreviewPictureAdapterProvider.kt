/*
 * A single shared provider object that builds a new PhotoAdapter on every invocation.
 */
package com.cysavan.presentation.ui.activity

import com.cysavan.presentation.ui.adapter.PhotoAdapter

internal object PreviewPictureAdapterProvider : () -> PhotoAdapter {
    override fun invoke(): PhotoAdapter = PhotoAdapter()
}
