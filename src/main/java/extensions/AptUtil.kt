package extensions

/** Text from content data made fit for a label: no surrounding or repeated white space, never null. */
object AptUtil {
    @JvmStatic
    fun sanitize(text: String?): String = text?.trim()?.replace(Regex("\\s+"), " ").orEmpty()
}
