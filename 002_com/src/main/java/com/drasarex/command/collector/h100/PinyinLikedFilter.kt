/*
 * Compares a voice command with source text by converting both to space-separated pinyin and
 * testing whether the source's pinyin contains the command's.
 */
package com.drasarex.command.collector.h100

import com.github.promeg.pinyinhelper.Pinyin
import com.drasarex.command.collector.helper.LikedFilter

/**
 * 拼音模糊比较器
 */
class PinyinLikedFilter : LikedFilter {
    override fun isLikedWithinTarget(command: String, source: String): Boolean {
        val targetPinyin = Pinyin.toPinyin(source, " ")
        val commandPinyin = Pinyin.toPinyin(command, " ")
        return targetPinyin.contains(commandPinyin)
    }
}
