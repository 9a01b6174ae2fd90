/*
 * Creates a local image item from a content URI, saves it through the repository manager's image
 * repository, and requests a sync of the images type. It then publishes the new item in
 * uploadedImage. It also loads images by id into images. The upload runs in order: uploadImage,
 * then onImageCreated once create finishes, then onSyncComplete once the sync callback fires.
 * Pending requests on the OAX instance are cancelled in onCleared.
 */
package app.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.failIfNull
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.extensions.requestSyncWithCallback

class ImageUploadViewModel(application: Application): AndroidViewModel(application) {

    private val oax = OAX(application)

    val uploadedImage = MutableLiveData<Image>(null)
    
    val images = MutableLiveData<List<Image>>(null)
    val imageList: LiveData<List<Image>> get() = images

    override fun onCleared() {
        super.onCleared()

        oax.cancel()
    }

    fun uploadImage(uri: Uri) {
        val repositoryManager = RepositoryManager.instance(oax.context)
        val images = repositoryManager.images

        val uploadedImage = images.newItem(Bundle().apply { putString("image_uri", uri.toString()) })

        images
            .create(uploadedImage)
            .failIfNull()
            .async { onImageCreated(repositoryManager, uploadedImage, it) }
    }

    /**
     * uploadedImage is published even when create returns null or the sync reports an error. Only
     * a non-null created item waits for the sync to finish first.
     */
    private fun onImageCreated(repositoryManager: RepositoryManager, uploadedImage: Image, createdImage: Image?) {
        if (createdImage != null) {
            repositoryManager
                .requestSyncWithCallback(type = Repository.Type.IMAGES) {
                    onSyncComplete(uploadedImage, it)
                }
        } else {
            this.uploadedImage.value = uploadedImage
        }
    }

    private fun onSyncComplete(uploadedImage: Image, syncError: SyncError?) {
        this.uploadedImage.value = uploadedImage
    }

    fun loadImages(ids: List<String>) {
        oax.contents()
            .loadImages(ids)
            .async { images.value = it }
    }
}
