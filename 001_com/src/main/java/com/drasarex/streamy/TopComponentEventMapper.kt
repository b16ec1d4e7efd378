/*
 * Maps a usage event to a (package name, event) pair, and gives null when the event's package name
 * is null or blank.
 */
package com.drasarex.streamy

import android.app.usage.UsageEvents.Event
import com.drasarex.streamy.external_common_jdk.mutate

internal object TopComponentEventMapper : (Event) -> Pair<PackageName, Event>? {
    override fun invoke(event: Event): Pair<PackageName, Event>? {
        return event.packageName
            ?.takeUnless { it.isBlank() }
            ?.let { it.mutate(EventMutator(event)) }
    }
}

typealias PackageName = String

/**
 * Pairs a package name with the usage event it came from.
 */
internal class EventMutator(private val event: Event) : (String) -> Pair<PackageName, Event> {
    /**
     * The event is fixed at construction, so one instance pairs every name it is given with that
     * same event.
     */
    override fun invoke(packageName: String): Pair<PackageName, Event> = packageName to event
}
