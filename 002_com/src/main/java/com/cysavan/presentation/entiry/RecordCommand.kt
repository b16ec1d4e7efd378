/*
 * Pairs a command string with its recording status; needRegister defaults to true.
 */
package com.cysavan.presentation.entiry

data class RecordCommand(var command: String, var recordCommandStatus: RecordCommandStatus, var needRegister: Boolean = true )
