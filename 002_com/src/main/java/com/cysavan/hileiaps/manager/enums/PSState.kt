package com.cysavan.hileiaps.manager.enums

/**
 * States of the call flow that HiLeiaPS runs: the caller side (Caller*), an answered incoming call
 * (Callee*) and a meeting joined by invitation (Callee* up to CalleeConferenceComing, then JoinMeeting*).
 */
enum class PSState {
    Idle,

    CallerConferenceStart,
    CallerLeiaAccountApply,
    CallerLeiaAccountLogin,
    CallerConferenceApply,
    CallerConferenceAddMember,
    CallerConferenceWaitingJoinChannel,
    CallerConferenceJoinChannelSucceeded,
    CallerConferenceTalking,
    CallerConferenceEndTalking,
    CallerConferenceCancel,

    CalleeLeiaAccountApply,
    CalleeLeiaAccountLogin,
    CalleeConferenceEnter,
    CalleeConferenceComingCall,
    CalleeConferenceComing,
    CalleeConferenceWaitingJoinChannel,
    CalleeConferenceJoinChannelSucceeded,
    CalleeConferenceTalking,
    CalleeConferenceEndTalking,

    JoinMeetingWaitingJoinChannel,
    JoinMeetingLaunchLeiaTalkSucceeded,
    JoinMeetingTalking,
}
