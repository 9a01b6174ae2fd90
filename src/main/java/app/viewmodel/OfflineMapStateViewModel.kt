package app.viewmodel

/** State types of an offline map: a [Status] and an optional payload. */
class OfflineMapStateViewModel {

    enum class Status { NONE }

    data class OfflineMapState(val status: Status, val payload: Any?)
}
