package app.extensions

/**
 * Return this if it is not empty, otherwise null.
 */
fun <T, C : Collection<T>> C.orNullIfEmpty(): C? {
    // Lets callers chain ?: on an empty collection just as on a null one.
    return if (this.isEmpty()) null else this
}
