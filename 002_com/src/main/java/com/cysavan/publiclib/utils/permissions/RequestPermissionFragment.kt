package com.cysavan.publiclib.utils.permissions

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

/**
 * A fragment without a view that asks for its permissions once created, hands the denied ones to
 * its receiver and removes itself.
 */
class RequestPermissionFragment : Fragment() {

    private var receiver: InlinePermissionResult? = null

    private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val permissions = requireArguments().getStringArray(KEY_PERMISSIONS).orEmpty()
        receiver?.onResult(permissions.filter { result[it] != true })
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a re-creation the request already made answers the new launcher.
        if (savedInstanceState == null) {
            launcher.launch(requireArguments().getStringArray(KEY_PERMISSIONS))
        }
    }

    companion object {
        private const val KEY_PERMISSIONS = "permissions"

        internal fun newInstance(permissions: Array<out String>, receiver: InlinePermissionResult) =
            RequestPermissionFragment().apply {
                arguments = Bundle().apply { putStringArray(KEY_PERMISSIONS, arrayOf(*permissions)) }
                this.receiver = receiver
            }
    }
}
