package com.zendelix.sdk.utils.glide

/**
 *   Custom model to be handled by [PluggableBitmapCreatorFactory.PluggableImageCreator]
 */
class PluggableBitmapData private constructor(builder: Builder) {

    /**
     * Set once from the builder and never changed afterwards.
     */
    val uri: String?

    init {
        this.uri = builder.uri
    }

    fun newBuilder() = Builder(this)

    class Builder {

        var uri: String? = null
            // The private setter means only uri() can change the value, which keeps the builder
            // chainable.
            private set

        constructor()

        // Internal so outside callers go through newBuilder() to copy an instance.
        internal constructor(copy: PluggableBitmapData) : this() {
            this.uri = copy.uri
        }

        fun build(): PluggableBitmapData {
            return PluggableBitmapData(this)
        }

        /**
         * Uri of the [android.graphics.Bitmap] to be retrieved for this `PluggableBitmapData` item
         */
        fun uri(uri: String?): Builder {
            // Null is accepted and produces data whose uri is null.
            this.uri = uri
            return this
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
