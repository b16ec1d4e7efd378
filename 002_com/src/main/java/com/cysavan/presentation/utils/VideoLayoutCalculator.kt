package com.cysavan.presentation.utils

/**
 * Tile sizes of the call's video grid on a 16:9 area: 1 user fills it, 2-4 go two a row, 5-9 three,
 * 10-16 four (the grid's span sizes); every video keeps 16:9 inside its tile.
 */
object VideoLayoutCalculator {

    class LayoutRect(val parentWidth: Int, val parentHeight: Int, val videoWidth: Int, val videoHeight: Int)

    /**
     * The layout type of a tile among [itemCount] (the same at every [position]): columns * 10 + rows.
     */
    fun getLayoutTypeHeadDown(itemCount: Int, position: Int): Int {
        val columns = when {
            itemCount <= 1 -> 1
            itemCount <= 4 || itemCount > 16 -> 2
            itemCount <= 9 -> 3
            else -> 4
        }
        val rows = ((itemCount + columns - 1) / columns).coerceIn(1, columns)
        return columns * 10 + rows
    }

    fun getLayoutRect(screenWidth: Int, screenHeight: Int, viewType: Int): LayoutRect {
        val columns = (viewType / 10).coerceAtLeast(1)
        val rows = (viewType % 10).coerceAtLeast(1)
        val width = screenWidth / columns
        val height = screenHeight / rows
        var videoWidth = width
        var videoHeight = width * 9 / 16
        if (videoHeight > height) {
            videoHeight = height
            videoWidth = height * 16 / 9
        }
        return LayoutRect(width, height, videoWidth, videoHeight)
    }
}
