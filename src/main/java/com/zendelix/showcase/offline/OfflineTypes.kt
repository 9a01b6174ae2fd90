package com.zendelix.showcase.offline

/** What an offline download saves: a map region or a content item (with its map). */
object OfflineTypes {
    enum class Type { MAP, OOI }
}
