/*
 * Reads the status_bar_height field by reflection from a new instance of the given class,
 * returning null when its value is not an integer.
 */
package com.drasarex.streamy

/**
 *  基于R.dimen ## status_bar_height 的反射读取
 */
private object RDimenReflectStatusBarHeightField: (Class<*>) -> Int? {

    override fun invoke(clz: Class<*>): Int? {
        return clz.getField("status_bar_height").get(clz.newInstance())?.toString()?.toIntOrNull()
    }

}
