package app.duration

/** How a formatted value is written: value and unit, one of them, or a spoken label. */
enum class OutputFormat {
    STANDARD,
    VALUE_ONLY,
    UNIT_ONLY,
    NO_VALUE_HYPHEN_WITH_UNIT,
    ACCESSIBILITY_LABEL
}
