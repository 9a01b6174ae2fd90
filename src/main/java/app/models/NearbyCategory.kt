package app.models

/** Categories of related contents of the nearby api, by the id it names them with. */
object NearbyCategory {
    enum class Type(val categoryId: String) {
        RECOMMENDATIONS("recommendations")
    }
}
