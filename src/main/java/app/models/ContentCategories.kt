package app.models

/** Content categories of the nearby api, by the id it names them with. */
object ContentCategories {
    enum class Category(val id: String) {
        CONDITIONS("conditions")
    }
}
