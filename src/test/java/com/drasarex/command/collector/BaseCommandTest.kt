/*
 * Tests the base registration flow of the voice command collector against a bound voice service.
 * Words registered on a command reach the service, speaking one calls the matching handler, and
 * unregistering withdraws words. Each test starts from resetCollector, so no driver from an
 * earlier test survives. Checks wait through idleUntil because the driver works on its own thread
 * and needs the main looper to deliver the binding.
 */
package com.drasarex.command.collector

import org.robolectric.RobolectricTestRunner
import com.drasarex.command.collector.callback.handle.IVoiceHandle
import com.drasarex.command.collector.h100.PinyinLikedFilter
import com.drasarex.hiarsiri.HiARSiriService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class BaseCommandTest {

    /**
     * A handler that reports every word as handled, for tests that never speak.
     */
    private val consume = IVoiceHandle { _, _ -> true }

    @Before
    fun freshCollector() = resetCollector()

    @Test
    fun registeredWordReachesServiceAndSpokenWordCallsHandler() {
        bindVoiceService()
        val heard = mutableListOf<Pair<Any, String>>()
        val command = AppBackgroundCommand()
        // The blank word " " is passed along with the real word and is expected to be dropped.
        command.register("open", IVoiceHandle { key, word -> heard.add(key to word); true }, "打开", " ")
        command.registerComplete()
        // Words registered through AppBackgroundCommand are expected under the "Contact" type.
        assertTrue(idleUntil { "打开" in spokenWords("Contact") })
        // The test expects speak to report 1 for a registered word before the handler has run.
        assertEquals(1, HiARSiriService.speak("打开"))
        assertTrue(idleUntil { heard.isNotEmpty() })
        assertEquals(listOf<Pair<Any, String>>("open" to "打开"), heard)
        command.destory()
    }

    @Test
    fun driverPushesWordsOnceTheServiceIsReady() {
        AppBackgroundCommand().register("call", consume, "呼叫专家").registerComplete()
        // With no service bound, the word must not appear within 300 ms. Binding afterwards lets
        // the driver push it.
        assertFalse(idleUntil(300) { "呼叫专家" in spokenWords("Contact") })
        bindVoiceService() // the service broadcasts its READY on create
        assertTrue(idleUntil { "呼叫专家" in spokenWords("Contact") })
    }

    @Test
    fun pinyinFilterFindsKeysBySound() {
        val command = AppBackgroundCommand().register("call", consume, "呼叫专家")
        assertEquals(setOf<Any>("call"), command.foundLikedKeysByCommand("忽叫", PinyinLikedFilter()))
        assertEquals(emptySet<Any>(), command.foundLikedKeysByCommand("挂断", PinyinLikedFilter()))
    }

    @Test
    fun blankWordsAreDroppedAndAKeyKeepsItsFirstCallback() {
        // Blank words are dropped and spaces trimmed, so only "确认" remains. The second register on
        // the same key adds nothing, because "好的" is absent.
        val command = AppBackgroundCommand().register("ok", consume, " ", " 确认 ")
            .register("ok", IVoiceHandle { _, _ -> true }, "好的")
        assertEquals(listOf("确认"), command.registedCommands)
    }

    @Test
    fun unRegisterWithdrawsOnlyTheGivenKeys() {
        bindVoiceService()
        val command = AppBackgroundCommand().register("mute", consume, "静音").register("unmute", consume, "取消静音")
        command.registerComplete()
        assertTrue(idleUntil { spokenWords("Contact").containsAll(setOf("静音", "取消静音")) })
        // unRegister returns the command, so registerComplete can be chained to push the reduced
        // set.
        command.unRegister(setOf("mute")).registerComplete()
        assertTrue(idleUntil { "静音" !in spokenWords("Contact") })
        assertTrue("取消静音" in spokenWords("Contact"))
    }

    @Test
    fun aCommandMadeWhileTheDriverRefreshesKeepsTheRefresh() {
        bindVoiceService()
        val armed = AtomicBoolean(false)
        val inCheck = CountDownLatch(1)
        val made = CountDownLatch(1)
        // The refresh's first permission check waits on the driver's thread until the main thread made a command.
        fun screen(tag: String) = object : BaseCommand() {
            override val uniqTag = tag
            // getAndSet clears the flag, so only the first check after arming blocks and later
            // checks return at once. The 5 s timeouts keep a stuck run from hanging.
            override fun checkRegisterPermission() =
                true.also { if (armed.getAndSet(false)) { inCheck.countDown(); made.await(5, TimeUnit.SECONDS) } }
        }
        screen("a").register("a", consume, "上一页")
        val b = screen("b").register("b", consume, "下一页")
        armed.set(true)
        // This starts the refresh. Awaiting inCheck proves the driver thread is inside the check
        // before command c is made on the main thread.
        b.registerComplete()
        assertTrue(inCheck.await(5, TimeUnit.SECONDS))
        screen("c").register("c", consume, "返回")
        made.countDown()
        // The words of a and b must still arrive even though c was created in the middle of the
        // refresh.
        assertTrue(idleUntil { spokenWords().containsAll(setOf("上一页", "下一页")) })
    }
}
