package com.zendelix.wearcommunication.payloads

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/** A bitmap (e.g. a rendered map tile) sent as PNG. */
class BitmapPayload(private val bitmap: Bitmap) : IWearPayload {
    override fun getByteArray(): ByteArray =
        ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
}
