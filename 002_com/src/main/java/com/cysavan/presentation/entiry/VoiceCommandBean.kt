/*
 * Links a voice command string to an optional hint view and callback.
 */
package com.cysavan.presentation.entiry

import android.view.View

data class VoiceCommandBean(
    val command:String, // 语音指令
    val view: View?, // 显示提示的view
    val callBack: (() -> Unit)? = null// 执行的方法
)
