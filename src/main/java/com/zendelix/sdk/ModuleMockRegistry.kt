package com.zendelix.sdk

/**
 * An immutable container for providing mock implementations for modules to the SDK.
 */
class ModuleMockRegistry private constructor(builder: Builder) {

    /**
     * The map is copied, so later builder changes do not affect a built registry.
     */
    val providers: Map<Class<*>, MockProvider<*>> = builder.providers?.toMap() ?: emptyMap()

    /**
     * Returns a mock provider for a given module type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : BaseModule> getMockProvider(moduleClass: Class<T>): MockProvider<T>? {
        return providers[moduleClass] as? MockProvider<T>
    }

    /**
     * Returns a mock implementation for a given module type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : BaseModule> getModuleMock(moduleClass: Class<T>): T? {
        val mockProvider = getMockProvider(moduleClass)
        // A new mock is created on each call; instances are not cached.
        return mockProvider?.create()
    }

    /**
     * Creates a copy builder of this container.
     */
    fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * A builder for [ModuleMockRegistry] containers.
     */
    class Builder() {

        internal var providers: MutableMap<Class<*>, MockProvider<*>>? = null

        constructor(copy: ModuleMockRegistry?) : this() {
            // Copies the registry's providers into a mutable map so the builder never edits the
            // original.
            providers = copy?.providers?.toMutableMap() ?: mutableMapOf()
        }

        /**
         * Creates a new immutable container.
         */
        fun build(): ModuleMockRegistry {
            return ModuleMockRegistry(this)
        }

        /**
         * Registers a provider for the given module class. Overwrites any previously registered provider for the same class.
         */
        fun <T : BaseModule> registerProvider(moduleClass: Class<T>, provider: MockProvider<T>): Builder {
            // Creates the map lazily, since the no-argument constructor leaves it null.
            providers = providers?.apply { put(moduleClass, provider) } ?: mutableMapOf(moduleClass to provider)
            return this
        }

        /**
         * Unregisters any previously registered provider for the given module class.
         */
        fun <T : BaseModule> unregisterProvider(moduleClass: Class<T>): Builder {
            // Does nothing when no provider was ever registered.
            providers?.apply { remove(moduleClass) }
            return this
        }

    }

    companion object {

        /**
         * Creates a new container builder.
         */
        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }

}
