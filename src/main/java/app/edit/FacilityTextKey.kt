package app.edit

/** The texts of a facility that can be edited; arguments are stored under the constant's name. */
enum class FacilityTextKey {
    SHORT, LONG, TIP, DIRECTIONS, DESTINATION, STARTING_POINT, EQUIPMENT, SAFETY_GUIDELINES, ADDITIONAL_INFO, TERMS, REACHABILITY
}
