package com.drasarex.streamy

import android.graphics.Point
import android.graphics.Rect
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * @Description:提供扩展函数,计算点相对矩形的最近点以及两点之间的距离
 */

fun Point.intersectionPointRelativeToRect(rect: Rect): Point {
    // A point inside or on the edge is returned unchanged. A point outside is clamped to the
    // nearest edge: (15, 5) with rect (0, 0, 10, 10) gives (10, 5).
    return when {
        rect.left <= x && x <= rect.right && rect.top <= y && y <= rect.bottom -> this // 点在矩形内,可以处理为0距离
        else -> Point(x.coerceIn(rect.left, rect.right), y.coerceIn(rect.top, rect.bottom)) // 点在矩形外的处理
    }
}


/**
 * Euclidean distance. For example, (0, 0) to (3, 4) gives 5.0.
 */
fun Point.distanceBetweenWith(point: Point): Double =
    sqrt((x - point.x).toDouble().pow(2) + (y - point.y).toDouble().pow(2))
