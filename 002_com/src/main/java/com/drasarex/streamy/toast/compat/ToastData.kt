/*
 * Holds one queued toast's text and extras, and equality over both lets the queue skip duplicates.
 */
package com.drasarex.streamy.toast.compat

data class ToastData(val message: CharSequence, val extra: List<Any>?)
