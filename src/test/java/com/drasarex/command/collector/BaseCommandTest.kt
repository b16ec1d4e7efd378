package com.drasarex.command.collector

import org.robolectric.RobolectricTestRunner
import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.drasarex.hiarsiri.HiARSiriService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(RobolectricTestRunner::class)
class BaseCommandTest {

    @Test
    fun registeredWordReachesServiceAndSpokenWordCallsHandler() {
        bindVoiceService()
        val heard = mutableListOf<Pair<Any, String>>()
        val command = AppBackgroundCommand()
        command.register("open", IVoiceHandle { key, word -> heard.add(key to word); true }, "打开", " ")
        command.registerComplete()
        assertTrue(idleUntil { "打开" in spokenWords("Contact") })
        assertEquals(1, HiARSiriService.speak("打开"))
        assertTrue(idleUntil { heard.isNotEmpty() })
        assertEquals(listOf<Pair<Any, String>>("open" to "打开"), heard)
        command.destory()
    }
}
