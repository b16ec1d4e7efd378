/*
 * Lets a Caller travel in a Parcel; CREATOR reads back the two strings in the order writeToParcel
 * wrote them.
 */
package com.cysavan.hileiaps.manager.data

import android.os.Parcel
import android.os.Parcelable

/**
 * A person to call: the account id and the name shown while ringing.
 */
class Caller(val userID: String, val name: String?) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userID)
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Caller> {
            // A null id is read back as an empty string, while a null name stays null.
            override fun createFromParcel(source: Parcel) = Caller(source.readString() ?: "", source.readString())

            override fun newArray(size: Int) = arrayOfNulls<Caller>(size)
        }
    }
}
