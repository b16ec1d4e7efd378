/*
 * Predicate that ignores its argument and accepts every ViewData.
 */
package com.drasarex.command.collector.helper

internal fun alwaysTrueViewData(viewData: AbsViewCommand.ViewData): Boolean {
    return true
}
