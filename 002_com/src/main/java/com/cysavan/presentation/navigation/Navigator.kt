/*
 * Builds Intents that open the call screens; each builder only returns the Intent, and the caller
 * must start it. The three CallingActivity builders differ in the call type they store and the
 * extras that go with it: none for incoming, channel id and key for joining, and a user-id list
 * for outgoing. All three add FLAG_ACTIVITY_SINGLE_TOP, so a CallingActivity already on top
 * receives the Intent through onNewIntent rather than being created again.
 */
package com.cysavan.presentation.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cysavan.presentation.Constants
import com.cysavan.presentation.ui.activity.CallingActivity
import com.cysavan.presentation.ui.activity.ComingCallActivity
import java.util.ArrayList

class Navigator {
    companion object {

        fun navigateToInCallIntent(context: Context): Intent {
            val intent = Intent(context, CallingActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(Constants.INTENT_EXTRA_PARAM_CALL_TYPE, Constants.INCOMING_CALL)
            intent.putExtras(bundle)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return intent
        }

        fun navigateChatToInCallIntent(
            context: Context,
            channelId: String,
            channelKey: Int
        ): Intent {
            val intent = Intent(context, CallingActivity::class.java)
            val bundle = Bundle()
            // JOIN_CALL (2) is sent with channelId as a String and channelKey as an Int, so the
            // reader must use the matching getters.
            bundle.putInt(Constants.INTENT_EXTRA_PARAM_CALL_TYPE, Constants.JOIN_CALL)
            bundle.putString(Constants.INTENT_EXTRA_PARAM_CALL_CHANNEL_ID, channelId)
            bundle.putInt(Constants.INTENT_EXTRA_PARAM_CALL_CHANNEL_KEY, channelKey)
            intent.putExtras(bundle)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return intent
        }

        /**
         *  用户ID列表内呼。
         *  userIds: 要邀请的用户id列表
         */
        fun navigateChatToInCallIntent(context: Context, userIds: ArrayList<String>): Intent {
            val intent = Intent(context, CallingActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(
                Constants.INTENT_EXTRA_PARAM_CALL_TYPE,
                Constants.OUTGOING_CALL
            )
            bundle.putStringArrayList(Constants.INTENT_EXTRA_PARAM_CALL_ID_LIST, userIds)
            intent.putExtras(bundle)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return intent
        }

        fun navigateToComingCallIntent(context: Activity): Intent {
            val intent = Intent(context, ComingCallActivity::class.java)
            // NEW_TASK allows the Intent to be started from outside a task, CLEAR_TOP removes
            // activities above an existing ComingCallActivity, and EXCLUDE_FROM_RECENTS keeps it
            // out of the recents list.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            return intent
        }
    }
}
