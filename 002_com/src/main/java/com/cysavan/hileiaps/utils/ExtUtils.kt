package com.cysavan.hileiaps.utils

/**
 * Small string helpers of the SDK.
 */
object ExtUtils {

    private val DIGITS = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")

    /**
     * Null, empty or blank.
     */
    @JvmStatic
    fun isNullString(s: String?): Boolean = s.isNullOrBlank()

    /**
     * A number as it is spoken in Chinese, for voice words: 1 -> 一, 10 -> 十, 16 -> 十六, 20 -> 二十, 99 -> 九十九;
     * from 100 on, digit by digit.
     */
    @JvmStatic
    fun convertNumber(number: Int): String = when {
        number in 0..9 -> DIGITS[number]
        number in 10..99 -> (if (number / 10 == 1) "" else DIGITS[number / 10]) + "十" + (if (number % 10 == 0) "" else DIGITS[number % 10])
        else -> number.toString().map { if (it.isDigit()) DIGITS[it - '0'] else it.toString() }.joinToString("")
    }
}
