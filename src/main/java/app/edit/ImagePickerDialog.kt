/*
 * Hosts an image-picking flow without a view of its own: the user can take a camera photo, pick
 * one or more gallery files, or choose existing images by id, and the result goes to a Listener.
 * After UserAccessGate reports access, handlePermissionResult opens either an ImagePickerSheet, a
 * dialog tagged add_image_dialog, or the gallery directly. Gallery results are copied to cache
 * through CopyFileDialog and come back in onImageEdited. Camera results use imageUri, which is
 * saved and restored across recreation. Whatever the listener does not handle goes to
 * ImageUploadViewModel, and its images LiveData ends the flow through notifyImagesSelected.
 */
package app.edit

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.access.UserAccessGate
import app.gallery.BitmapSaver
import app.gallery.ImagePickerSheet
import app.location.LocationUtils
import app.menu.Navigator
import app.permissions.PermissionUtils
import app.shell.CopyFileDialog
import app.viewmodel.ImageUploadViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import dialog.AlertDialogFragment
import dialog.BaseDialogFragment
import java.util.LinkedHashMap
import java.util.Locale

/**
 * A dialog to select images.
 */
class ImagePickerDialog : BaseDialogFragment(),
        AlertDialogFragment.ButtonListener,
        BaseDialogFragment.DestroyListener,
        CopyFileDialog.CopyFileListener,
        ImagePickerSheet.PickerListener {

    /**
     * A listener that is called after the user chose an image.
     */
    interface Listener {
        /**
         * Returning true means the listener has consumed the uri and this dialog dismisses itself;
         * false makes the dialog upload the uri through the view model. The camera path passes the
         * last known location, while the copied-file path passes null.
         */
        fun onImageSelected(fragment: ImagePickerDialog, uri: Uri, location: Location?): Boolean
        /**
         * Called only with a non-null list from the view model, and the dialog is dismissed right
         * after it.
         */
        fun onImagesSelected(fragment: ImagePickerDialog, images: List<Image>)
    }

    private lateinit var viewModel: ImageUploadViewModel

    /**
     * Target uri for the camera capture. launchCamera sets it before the camera starts, and it is
     * kept in the saved state under "image_uri" so the result can still be matched after
     * recreation.
     */
    private var imageUri: Uri? = null

    @BaseFragment.ListenerField
    private var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ImageUploadViewModel::class.java)

        if (savedInstanceState != null) {
            // Restores the camera target written by onSaveInstanceState; without it a photo taken
            // while the dialog was recreated would be dropped by the dismiss in the camera branch.
            imageUri = savedInstanceState.getString("image_uri")?.let {
                Uri.parse(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // No layout is inflated; everything the user sees comes from the child dialogs, the sheet
        // or the launched activities.
        return null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only on first creation, so a recreated dialog does not run the access check and open the
        // picker a second time.
        if (savedInstanceState == null) {
            UserAccessGate.whenUserPresentOther(this) { granted -> handlePermissionResult(granted) }
        }

        // Any non-null images list, whether from loadImages or from an upload, notifies the
        // listener and closes the dialog.
        viewModel.images.observe(lifecycleOwner) { images ->
            notifyImagesSelected(this, images)
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        val clipData = data?.clipData
        if (requestCode == REQUEST_CODE_OPEN_GALLERY && resultCode == Activity.RESULT_OK) {
            // A multi-selection arrives as clipData; a single pick normally arrives only in
            // data.data and takes the else branch.
            if (clipData != null && clipData.itemCount > 0) {
                // multiple files selected
                val _mapCopyFileRequest = LinkedHashMap<Uri, Uri>()
                // Unsupported types are skipped, and so are items whose cache copy could not be
                // created. For example, three picks of which one is a GIF give a map of two
                // source-to-cache entries, kept in pick order by the LinkedHashMap.
                for (index in 0 until clipData.itemCount) {
                    clipData.getItemAt(index).uri.let { item ->
                        if (!isSupportedImage(item)) return@let
                        BitmapSaver.copyToCache(this, getFileName(item!!))?.let {
                            _mapCopyFileRequest[item] = it
                        }
                    }
                }

                // The copy dialog receives the whole map at once, and its outcome returns through
                // onImageEdited.
                showOnce(CopyFileDialog.newInstanceForMultiple(_mapCopyFileRequest), FRAGMENT_COPY_IMAGE)

            }
            else if (data != null && data.data != null){
                // single file selected
                val uri = data.data ?: return
                // Checks the type before making a cache slot, so a rejected file leaves nothing
                // behind and the dialog stays open.
                if (!isSupportedImage(data.data)) { return }

                // Get a cache path for the copy
                val content = BitmapSaver.copyToCache(this, getFileName(uri)) ?: return
                showOnce(CopyFileDialog.newInstance(uri, content), FRAGMENT_COPY_IMAGE)
            }
        }
        else if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // With no stored target uri there is nothing to deliver, so the elvis branch
            // dismisses.
            imageUri?.let { uri ->

                val imageUploaded = ( listener?.onImageSelected(this, uri, LocationUtils.getLastKnownLocation(requireContext())) ?: false )
                // The uri permission is revoked on both branches before the uri is either left to
                // the listener or uploaded.
                if (imageUploaded) {
                    BitmapSaver.revokeUriPermission(requireContext(), uri)
                    dismiss() // Image already handled
                } else {
                    BitmapSaver.revokeUriPermission(requireContext(), uri)
                    viewModel.uploadImage(uri)
                }

            } ?: dismiss()
        }

        else {
            // Covers cancelled camera or gallery results and any other request code.
            dismiss()
        }
    }



    private fun getFileName(uri: Uri): String?{
        // Takes the last path segment as the file name; for example "/media/external/images/42"
        // gives "42", and a uri without a path gives null.
        return uri.path?.substringAfterLast("/")
    }

    private fun openGallery() {
        val intent = IntentFactory.createFilePickerIntent("", "image/*")
        startActivityForResult(intent, REQUEST_CODE_OPEN_GALLERY)
    }

    private fun launchCamera() {
        // Create an unique URI for our file
        val uri = BitmapSaver.createImageUri(this)
        // Stored before the capture starts, because the camera result carries no uri and the
        // camera branch of onActivityResult reads this field instead.
        imageUri = uri

        // Launch the camera
        BitmapSaver.startImageCapture(this, uri, REQUEST_CODE_TAKE_PHOTO)
    }

    private fun requestCamera() {
        // Launches at once only when requestCameraPermission returns true; otherwise
        // onRequestPermissionsResult handles the outcome.
        if (PermissionUtils.requestCameraPermission(this)) {
            launchCamera()
        }
    }

    /**
     * @param uri provide the uri fetched from an intent
     * @return `true` if mime type is image/jpeg, image/jpg or image/png
     */
    private fun isSupportedImage(uri: Uri?): Boolean {
        if (uri == null) {
            return false
        }

        // The type comes from the content resolver rather than the file name, and a detached
        // fragment or an unknown type counts as unsupported.
        val mimeType = context?.contentResolver?.getType(uri) ?: return false
        // Lowercasing with Locale.ROOT makes, for example, "IMAGE/PNG" match while staying
        // independent of the device language.
        return when (mimeType.lowercase(Locale.ROOT)) {
            "image/jpeg",
            "image/jpg",
            "image/png" -> true
            else -> false
        }
    }

    override fun onChoosePhoto(fragment: ImagePickerSheet) {
        openGallery()
    }

    override fun onTakePhoto(fragment: ImagePickerSheet) {
        requestCamera()
    }

    /**
     * The ids go to the view model, whose images observer then notifies the listener and
     * dismisses.
     */
    override fun onAddSelected(fragment: ImagePickerSheet, selectedIds: List<String>) {
        viewModel.loadImages(selectedIds)
    }

    override fun onFragmentDestroyed(fragment: BaseDialogFragment?) {
        // Destroying the sheet or the alert tagged add_image_dialog, or a child tagged
        // image_picker_dialog, also closes this host. Other tags, such as the copy dialog, are
        // ignored.
        when (fragment?.tag) {
            FRAGMENT_ADD_IMAGE,
            FRAGMENT_IMAGE_PICKER_DIALOG -> {
                dismiss()
            }
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {

        // The camera starts only when the result handler accepts the grant and a second
        // requestCameraPermission check also returns true.
        if (PermissionUtils.handleCameraPermissionResult(
                        requireContext(),
                        requestCode,
                        arrayOf(*permissions),
                        grantResults,
                        R.string.app_no_camera_permission_description
                ) && PermissionUtils.requestCameraPermission(this)
        ) {
            launchCamera()
        }
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        when (fragment.tag) {
            FRAGMENT_ADD_IMAGE -> {
                // Index 0 starts the camera and 1 the gallery; other indexes do nothing.
                when (which) {
                    0 -> {
                        requestCamera()
                    }
                    1 -> {
                        openGallery()
                    }
                }
            }
        }
    }

    override fun onImageEdited(fragment: CopyFileDialog, resultUri: Uri?) {
        // A null result means the copy failed, so the user sees a generic error and the flow ends.
        if (resultUri == null) {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_LONG).show()
            dismiss()
            return
        }

        // There is no location here, because the uri points to the cached copy and not to a fresh
        // capture.
        val imageUploaded = listener?.onImageSelected(this, resultUri, null) ?: false
        if (imageUploaded) {
            dismiss()// uri already handled
        } else {
            viewModel.uploadImage(resultUri)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Written only when a capture target exists, which matches the null-tolerant read in
        // onCreate.
        imageUri?.apply { outState.putString("image_uri", this.toString()) }
    }

    companion object {
        /**
         * onActivityResult tells camera results from gallery results by these codes.
         */
        private const val REQUEST_CODE_TAKE_PHOTO = 1
        private const val REQUEST_CODE_OPEN_GALLERY = 2

        private const val FRAGMENT_ADD_IMAGE = "add_image_dialog"
        private const val FRAGMENT_COPY_IMAGE = "copy_file_dialog"
        private const val FRAGMENT_IMAGE_PICKER_DIALOG = "image_picker_dialog"

        /**
         * Both flags are stored as arguments and read in handlePermissionResult, which treats a
         * missing value as true.
         */
        @JvmStatic
        fun newInstance(showOwnImages: Boolean = true, multipleSelectionAllowed: Boolean = true): ImagePickerDialog {
            val dialog = ImagePickerDialog()
            dialog.arguments = Bundle().apply {
                putBoolean("show_own_images", showOwnImages)
                putBoolean("multiple_selection_allowed", multipleSelectionAllowed)
            }
            return dialog
        }

        private fun ImagePickerDialog.handlePermissionResult(granted: Boolean) {
            // When access is refused, the dialog tagged add_image_dialog is shown, and its buttons
            // lead to onButtonClick.
            if (!granted) {
                Navigator.showDialog(
                    this,
                    tag = FRAGMENT_ADD_IMAGE
                )
                return
            }

            val showOwnImages = arguments?.getBoolean("show_own_images", true) ?: true
            // The camera option counts only on devices with any camera feature; a null context
            // counts as no camera.
            val showPhotoOption = context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) == true

            // If there are no own images to show and no camera, the sheet would only offer the
            // gallery, so the gallery opens directly.
            if (!showOwnImages && !showPhotoOption) {
                openGallery()
                return
            }

            val multipleSelectionAllowed = arguments?.getBoolean("multiple_selection_allowed", true) ?: true
            showOnce(
                ImagePickerSheet.newInstance(
                    showOwnImages,
                    multipleSelectionAllowed
                ), FRAGMENT_ADD_IMAGE
            )

        }

        private fun notifyImagesSelected(fragment: ImagePickerDialog, images: List<Image>?) {
            // A null list, such as an initial LiveData value, is ignored and the dialog stays
            // open.
            images?.let {
                fragment.listener?.onImagesSelected(fragment, it)
                fragment.dismiss()
            }
        }
    }
}
