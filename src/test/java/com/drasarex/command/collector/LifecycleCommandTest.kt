/*
 * Checks that a LifecycleCommand holds its words only while its activity is resumed, while an
 * AppBackgroundCommand's words stay with the service throughout. The activity is driven one step
 * at a time: created, then started and resumed, then paused, and finally stopped and destroyed.
 * After destruction the screen command holds no words.
 */
package com.drasarex.command.collector

import androidx.appcompat.app.AppCompatActivity
import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.drasarex.hiarsiri.HiARSiriService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleCommandTest {

    @Test
    fun screenWordsFollowTheLifecycleWhileBackgroundWordsStay() {
        resetCollector()
        bindVoiceService()
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        val heard = mutableListOf<Any>()
        val screen = LifecycleCommand(controller.get())
        screen.register("hangup", IVoiceHandle { key, _ -> heard.add(key); true }, "挂断")
        AppBackgroundCommand().register("answer", IVoiceHandle { _, _ -> true }, "接听").registerComplete()
        assertTrue(idleUntil { "接听" in spokenWords("Contact") })
        // The activity is only created, so the screen word has not been pushed yet.
        assertFalse("挂断" in spokenWords())

        controller.start().resume()
        assertTrue(idleUntil { "挂断" in spokenWords() })
        // The service reports a match, and the handler receives the key "hangup".
        assertEquals(1, HiARSiriService.speak("挂断"))
        assertTrue(idleUntil { heard == listOf<Any>("hangup") })

        controller.pause()
        assertTrue(idleUntil { "挂断" !in spokenWords() })
        // Pausing withdraws only the screen word; the background word under "Contact" stays.
        assertEquals(setOf("接听"), spokenWords("Contact"))

        controller.stop().destroy()
        // Destruction empties the command's own list, not only the service's copy.
        assertTrue(screen.registedCommands.isEmpty())
    }
}
