/*
 * Shows a progress dialog while the community API exports the track whose id and type were stored
 * by newInstance. The async callback hands the Base64 payload and file name to onExported. That
 * method writes the file to the cache, starts a share intent or shows a toast, and dismisses the
 * dialog in every case.
 */
package app.shell

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.IntentFactory
import dialog.BaseDialogFragment
import java.io.File

/** Exports a track as GPX through the community API and offers the file to share; shows progress meanwhile. */
class GpxExportTask : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        @Suppress("DEPRECATION")
        ProgressDialog(requireContext()).apply { isIndeterminate = true; setMessage(getString(R.string.please_wait)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // Both the cast here and the !! on the id throw when the arguments lack them, so the
        // fragment must be built through newInstance.
        val type = args.getSerializable(ARG_TYPE) as OoiType
        OAX(requireContext()).community().gpx().exportTrack(args.getString(ARG_ID)!!, type).async { gpx -> onExported(gpx?.data, gpx?.filename) }
    }

    private fun onExported(data: String?, filename: String?) {
        val context = context ?: return
        val intent = if (data != null) {
            // Files go into cacheDir/gpx, which is created on demand; a null or blank name falls
            // back to track.gpx, and a file with the same name is overwritten.
            val file = File(File(context.cacheDir, "gpx").apply { mkdirs() }, filename?.takeIf { it.isNotBlank() } ?: "track.gpx")
            // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input.
            file.writeBytes(Base64.decode(data, Base64.DEFAULT))
            IntentFactory.createShareFilesIntent(context, listOf(file), filename)
        } else null
        // A missing payload, or a null share intent, ends in the short error toast.
        if (intent != null) startActivity(intent) else Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_SHORT).show()
        dismissAllowingStateLoss()
    }

    companion object {
        /**
         * Argument keys shared by newInstance and onCreate.
         */
        private const val ARG_ID = "gpx_ooi_id"
        private const val ARG_TYPE = "gpx_ooi_type"

        @JvmStatic
        fun newInstance(ooi: OoiDetailed) = GpxExportTask().apply {
            arguments = Bundle().apply {
                putString(ARG_ID, ooi.id)
                putSerializable(ARG_TYPE, ooi.type)
            }
        }
    }
}
