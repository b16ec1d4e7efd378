package com.cysavan.hileiaps.manager

/**
 * The switches the host sets for the SDK.
 */
object HiLeiaPSManager {

    @JvmField
    val EXTERNAL_CONFIG = HiLeiaPS.ExternalConfig()
}
