package com.cysavan.publiclib.event

import java.util.concurrent.CopyOnWriteArraySet

/**
 * The registry of event subscribers; a subscriber is held from register to unregister.
 */
class CysavanEvent private constructor() {

    private val subscribers = CopyOnWriteArraySet<Any>()

    fun register(subscriber: Any) {
        subscribers.add(subscriber)
    }

    fun unregister(subscriber: Any) {
        subscribers.remove(subscriber)
    }

    companion object {
        private val instance = CysavanEvent()

        @JvmStatic
        fun get(): CysavanEvent = instance
    }
}
