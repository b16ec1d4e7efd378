/*
 * Adds the permission fragment to the activity's fragment manager under the receiver's TAG.
 * commitNowAllowingStateLoss runs synchronously, so the fragment is attached before invoke
 * returns, even after state is saved.
 */
package com.cysavan.publiclib.utils.permissions

import android.annotation.SuppressLint
import androidx.fragment.app.FragmentActivity

@SuppressLint("CommitTransaction")
internal class RequestPermissionsAction(
    private val activity: FragmentActivity,
    private val newFragment: RequestPermissionFragment,
    private val receiver: InlinePermissionResult
) {

    suspend operator fun invoke() {
        activity.supportFragmentManager.beginTransaction()
            .add(newFragment, receiver.TAG)
            .commitNowAllowingStateLoss()
    }
}
