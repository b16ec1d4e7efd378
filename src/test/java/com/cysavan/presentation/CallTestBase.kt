package com.cysavan.presentation

import android.media.ToneGenerator
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cysavan.hileia.R
import com.cysavan.hileiaps.manager.core.ErrorEventManager
import com.cysavan.hileiaps.manager.core.EventManager
import com.cysavan.hileiaps.manager.event.CallEventCore
import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.presentation.ui.adapter.AudioUserAdapter
import com.cysavan.presentation.ui.adapter.GridVideoAdapter
import com.hileia.common.server.ConferenceServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToneGenerator

/**
 * What the call tests share: the host's reports start empty (they are process-wide), the app may draw over
 * others (an incoming call asks), and what the call screen shows.
 */
abstract class CallTestBase : AppScreenTestBase() {

    @Before
    fun freshReports() {
        EventManager.reported.clear()
        ErrorEventManager.reported.clear()
        CallEventCore.failures.clear()
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** The users in the call screen's avatar strip. */
    protected val CallingActivity.strip
        get() = (findViewById<RecyclerView>(R.id.recycler_view).adapter as AudioUserAdapter).mAudioUserList.map { it.userID }

    /** The users in the call screen's video grid. */
    protected val CallingActivity.grid
        get() = (findViewById<RecyclerView>(R.id.recycler_video).adapter as GridVideoAdapter).getUserInfoList().map { it.userID }

    /** [userId]'s state in the session of [sessionId] on the conference server: 0 ringing, 1 out, 4 talking. */
    protected fun memberState(sessionId: String, userId: String) =
        ConferenceServer.session(sessionId).members.first { it.userID == userId }.sessionState

    /** The call screen ends as the code ends it: [tip] shown, the end tone, and it goes back only after its delay. */
    protected fun assertEnded(calling: CallingActivity, tip: String) {
        assertTrue(idleUntil { calling.findViewById<View>(R.id.txt_hangup_tip).visibility == View.VISIBLE })
        assertEquals(tip, calling.text(R.id.txt_hangup_tip))
        assertFalse(calling.isFinishing)
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, ShadowToneGenerator.getPlayedTones().last().type())
        assertTrue(idleUntil { calling.isFinishing })
        assertEquals(R.anim.activity_out_enter, shadowOf(calling).pendingTransitionEnterAnimationResourceId)
    }
}
