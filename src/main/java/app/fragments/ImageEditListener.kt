package app.fragments

import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * For inner module usage
 */
interface ImageEditListener {
    /**
     * Called when the image was saved or deleted in embedded mode; id or data may be null.
     */
    fun onImageUpdated(id: String?, data: Image?)
}
