/*
 * Maps each main menu action to its string key and back. Every lookup compares against that key,
 * except fromName, which tries the constant name first.
 */
package app.menu

/** Type of a main menu item; [type] is the key used in menu configurations and intents. */
enum class ActionModel(val type: String) {
    SEARCH("search"),
    TRACK_RECORDER("track_recorder"),
    DISCOVER_PAGE("discover_page"),
    COMMUNITY("community"),
    SETTINGS_STATIC("settings_static"),
    EMERGENCY_CALL_STATIC("emergency_call_static"),
    OOI_DETAILS("ooi_details"),
    SNIPPETS("snippets"),
    WEB_PAGE("web_page"),
    CATEGORY_TREE("category_tree"),
    PORTAL_PAGES_STATIC("portal_pages_static"),
    SUBMENU("submenu"),
    AVALANCHE_REPORTS("avalanche_reports"),
    PROJECT_BASKETS("project_baskets"),
    CONTENT_TYPES("content_types"),
    CHALLENGES_PAGE("challenges_page"),
    SOCIAL_GROUPS_PAGE("social_groups_page"),
    TEAM_ACTIVITIES_PAGE("team_activities_page"),
    ROUTE_PLANNER("route_planner");

    val menuItemType: String get() = type

    /**
     * The serialized form is the key, so deserialize(serialize()) gives back the same entry.
     */
    fun serialize(): String = type

    companion object {
        /**
         * Returns null for null or an unknown key instead of throwing as valueOf would.
         */
        @JvmStatic
        fun fromType(type: String?): ActionModel? = entries.firstOrNull { it.type == type }

        @JvmStatic
        fun fromMenuItemType(type: String?): ActionModel? = fromType(type)

        /**
         * Example: "ROUTE_PLANNER" matches by constant name and "route_planner" falls back to the
         * key, so both give ROUTE_PLANNER.
         */
        @JvmStatic
        fun fromName(name: String?): ActionModel? = entries.firstOrNull { it.name == name } ?: fromType(name)

        @JvmStatic
        fun deserialize(value: String?): ActionModel? = fromType(value)
    }
}
