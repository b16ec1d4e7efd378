/*
 * The contacts the backend returns for a comma-joined list of employee numbers.
 */
package com.cysavan.hileiaps.net.model

data class InfoListResponse(val items: List<ContactResponse> = emptyList())
