/*
 * Names two sides, Left and Right, as enum constants.
 */
package com.drasarex.streamy.widget

enum class StereoVisionType {
	Left, Right,
}
