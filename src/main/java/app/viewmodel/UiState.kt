package app.viewmodel

/**
 * Immutable enum state with optional data and message; the private constructor leaves create,
 * which defaults both to null, as the only factory.
 */
class UiState<S : Enum<*>, T> private constructor(
    private val state: S,
    private val data: T?,
    private val message: String?
) {

    fun getState(): S {
        return state
    }

    fun getData(): T? {
        return data
    }

    companion object {

        fun <S : Enum<*>, T> create(state: S, data: T? = null, message: String? = null): UiState<S, T> =
            UiState(state, data, message)
    }
}
