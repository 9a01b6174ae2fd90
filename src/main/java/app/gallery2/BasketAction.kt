package app.gallery2

/** Action a snippet's button asks for (follow, star, join, download, ...). */
enum class BasketAction {
    BASKET_SNIPPET_CLICKED,
    BASKET_STAR,
    BASKET_UNSTAR,
    CHALLENGE_SIGNUP,
    CHALLENGE_LEAVE,
    DOWNLOAD_MAP,
    SOCIAL_FOLLOW,
    SOCIAL_UNFOLLOW,
    SOCIAL_GROUP_ACCEPT,
    SOCIAL_GROUP_JOIN,
    SOCIAL_GROUP_LEAVE,
    SOCIAL_GROUP_REQUEST
}
