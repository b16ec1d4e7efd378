package com.cysavan.hileiaps.manager.enums

/**
 * Why this client leaves a conference before it starts: it hung up (Terminate) or refused the call (Refused).
 */
enum class ConferenceUserState {
    ConferenceUserStateTerminate,
    ConferenceUserStateRefused,
}
