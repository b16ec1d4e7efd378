package com.cysavan.hileiaps.net.model

/**
 * A mark of a video on the server, handed to the video player.
 */
class MarkEntity
