package app.live

/**
 * What an edit of a paged list does to the items that left it.
 */
enum class PagerAction { DELETE, RESTORE }
