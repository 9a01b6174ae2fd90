package app.ui.fragments

/** This colour text as a colour, or [default] when it is missing or not a colour. */
fun String?.toColorInt(default: Int): Int = ColorUtils.parseColor(this, default)
