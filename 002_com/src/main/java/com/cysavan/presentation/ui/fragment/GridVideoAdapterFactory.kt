/*
 * Builds a new GridVideoAdapter on each call, using the context from LeiaBoxUtils.
 */
package com.cysavan.presentation.ui.fragment

import com.cysavan.presentation.ui.adapter.GridVideoAdapter
import com.cysavan.publiclib.utils.LeiaBoxUtils

val gridAdapterProvider: () -> GridVideoAdapter = {
    GridVideoAdapter(LeiaBoxUtils.getContext())
}
