/*
 * Toast action codes, each with a fixed integer value.
 */
package com.drasarex.streamy.toast.compat

enum class Type(val typeValue: Int) {

    TYPE_SHOW(0),

    TYPE_CONTINUE(1),

    TYPE_CANCEL(2)

}
