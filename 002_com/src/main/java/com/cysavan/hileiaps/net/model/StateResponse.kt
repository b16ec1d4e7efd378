/*
 * The backend's answer to a conference state check: the conference itself.
 */
package com.cysavan.hileiaps.net.model

data class StateResponse(val conference: ConferenceRes = ConferenceRes())
