package com.drasarex.command.collector.helper

/**
 * Accepts every node whatever its data.
 */
internal fun alwaysTrueViewData(it: AbsViewCommand.ViewData): Boolean {
    return true
}
