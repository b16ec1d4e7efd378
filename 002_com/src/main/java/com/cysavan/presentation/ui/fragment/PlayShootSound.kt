/*
 * Suspends the caller while SoundPlayUtil plays the shoot sound on the IO dispatcher, using the
 * LeiaBoxUtils context.
 */
package com.cysavan.presentation.ui.fragment

import com.cysavan.publiclib.utils.LeiaBoxUtils
import com.cysavan.publiclib.utils.SoundPlayUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun playShootSound() {
    withContext(Dispatchers.IO) {
        SoundPlayUtil.getInstance(LeiaBoxUtils.getContext()).playShootSound()
    }
}
