package app.audioguide

/** Told which image the audio guide player has moved to. */
interface AudioGuideListener {
    fun onImageIdChanged(imageId: String?)
}
