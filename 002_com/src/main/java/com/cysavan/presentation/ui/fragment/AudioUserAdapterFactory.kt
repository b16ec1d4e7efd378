/*
 * Provider lambda that builds a new AudioUserAdapter on every call.
 */
package com.cysavan.presentation.ui.fragment

import com.cysavan.presentation.ui.adapter.AudioUserAdapter

val audioAdapterProvider: () -> AudioUserAdapter = {
    AudioUserAdapter()
}
