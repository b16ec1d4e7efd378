/*
 * A View predicate that returns true for every view passed in.
 */
package com.drasarex.streamy.internal_common

import android.view.View

internal val alwaysMatchingView: (View) -> Boolean = {
    true
}
