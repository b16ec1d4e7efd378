package com.drasarex.command.collector.helper

/**
 * Wraps one command word in a new mutable set; an empty string still gives a one-element set.
 */
internal fun singleCommandToSet(it: String): HashSet<String> {
    return hashSetOf(it)
}
