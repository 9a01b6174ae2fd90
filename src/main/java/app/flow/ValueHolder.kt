package app.flow

/**
 * Adds a readable current value to the pager item adapter contract.
 */
interface ValueHolder<T> : PagerItemAdapter<T> {
    val value: T
}
