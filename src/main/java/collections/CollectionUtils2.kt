package collections

/** Small list helpers: null-safe copies and an empty list. */
object CollectionUtils2 {
    /** A copy of [items] (empty for null), safe to iterate while the source changes. */
    @JvmStatic
    fun <T> toList(items: Iterable<T>?): List<T> = items?.toList() ?: emptyList()

    @JvmStatic
    fun <T> empty(): List<T> = emptyList()
}
