/*
 * Looks up a departing user's display name in the conference model, then tells the calling video
 * fragment that the user quit.
 */
package com.cysavan.presentation.ui.activity

import com.hileia.common.entity.proto.EntityOuterClass
import com.cysavan.hileiaps.manager.data.PSConferenceModel
import kotlin.jvm.internal.Ref

class QuitChannelUserNameLookup(
    val activity: CallingActivity,
    val info: EntityOuterClass.Entity.ChannelUserStateInfo,
    val quitMemberName: Ref.ObjectRef<String>
) : Function1<PSConferenceModel?, Unit> {
    override fun invoke(model: PSConferenceModel?) {
        model?.let {
            // If the model is null or has no members, the Ref keeps whatever name it already held.
            // A non-empty list with no matching leiaID sets the name to an empty string.
            if (it.members.isNotEmpty()) {
                quitMemberName.element = it.members.find { member ->
                    info.userID == member.leiaID
                }?.memberName ?: ""
            }
        }
        activity.mCallingVideoFragment.quitChannelUser(info, quitMemberName.element)
    }
}
