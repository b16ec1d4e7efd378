/*
 * Wraps one command string into a new single-element mutable HashSet.
 */
package com.drasarex.command.collector.helper

internal fun singleCommandToSet(command: String): HashSet<String> {
    return hashSetOf(command)
}
