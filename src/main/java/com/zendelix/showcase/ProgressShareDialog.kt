/*
 * Shows a progress dialog while the share view model loads the shareable object for an ooi id.
 * When the load finishes, it starts a text share intent with the object's URL and the given title,
 * or shows a no-connection toast if the result is null, and it dismisses itself either way. The
 * view model is created in onCreate before onActivityCreated subscribes to it, and the arguments
 * come from newInstance, whose keys the dialog reads back.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.binding.LayoutHolder
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.community.share.ShareableObject
import dialog.BaseDialogFragment
import app.viewmodel.ShareViewModel

class ProgressShareDialog : BaseDialogFragment()
{

    private lateinit var viewModel : ShareViewModel
    private var messageView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ShareViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val holder = LayoutHolder.Factory.inflate(R.layout.fragment_progress_dialog, inflater, container)
        messageView = holder.view.findViewById<TextView>(com.huawei.wearengine.R.id.message)
        return holder.view
    }

    override fun onActivityCreated(savedInstanceState : Bundle?)
    {
        super.onActivityCreated(savedInstanceState)

        // Missing arguments throw here, so the dialog must be built through newInstance.
        val id = arguments?.getString("ooi_id") ?: throw IllegalArgumentException("Must not be started without id argument")
        val title = arguments?.getString("ooi_title") ?: throw IllegalArgumentException("Must not be started without title argument")

        viewModel.loadShareable(id).observe(getLifecycleOwner()) { shareable: ShareableObject? ->
            if (isStateSaved || isDetached) {
                return@observe
            }

            if (shareable == null) {
                Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
            } else {
                val intent = IntentFactory.createShareTextIntent(requireContext(), shareable.url, title)
                startActivity(intent)
            }

            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        return super.onCreateDialog(savedInstanceState).apply {
            // The user can cancel with a back press or an outside tap before the load finishes.
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }
    }

    companion object
    {

        @JvmStatic
        fun newInstance(id: String, title: String): ProgressShareDialog
        {
            // These keys must match the ones read in onActivityCreated.
            val args = Bundle()
            args.putString("ooi_id", id)
            args.putString("ooi_title", title)
            val fragment = ProgressShareDialog()
            fragment.arguments = args
            return fragment
        }
    }

}
