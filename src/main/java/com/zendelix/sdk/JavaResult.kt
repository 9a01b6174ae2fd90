package com.zendelix.sdk

/**
 * A wrapper of the [Result] of a [BaseRequest].
 */
class JavaResult<T> internal constructor(private val result: Result<T>) {

    companion object {

        /**
         * Maps a request and creates a request that returns a wrapper of the
         * result object
         */
        @JvmStatic
        fun <T> from(request: BaseRequest<T>): BaseRequest<JavaResult<T>> {
            // Both success and failure are wrapped, so Java callers receive a JavaResult instead
            // of an exception.
            return request.transformResult {
                runCatching {
                    JavaResult(it)
                }
            }
        }
    }

    /**
     * Java-friendly views of the Kotlin Result, which Java code cannot read directly.
     */
    val isSuccess: Boolean get() = result.isSuccess
    val isFailure: Boolean get() = result.isFailure

    /**
     * Returns the encapsulated value in the wrapped result if it is successful, or `null` if it
     * isn't.
     */
    @Suppress("RedundantNullableReturnType")
    fun getOrNull(): T? = result.getOrNull()

    /**
     * Throws the exception if the receiver is failure, else returns the value.
     */
    fun getOrThrow(): T = result.getOrThrow()

    /**
     * Returns the inner exception if the wrapped result is failure, or null otherwise.
     */
    fun exceptionOrNull(): Throwable? = result.exceptionOrNull()

    /**
     * Returns the string description of the wrapped [Result].
     */
    override fun toString(): String = result.toString()

    /**
     * Unwraps this object to the inner Kotlin [Result] instance.
     */
    fun unwrap() = result

}
