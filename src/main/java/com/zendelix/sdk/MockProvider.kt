/*
 * Builds an instance of the module type T when create is called.
 */
package com.zendelix.sdk

fun interface MockProvider<T : BaseModule> {

    fun create(): T
}
