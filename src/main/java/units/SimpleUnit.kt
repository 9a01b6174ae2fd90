package units

/** Units that need no conversion. */
enum class SimpleUnit(override val symbol: String) : MeasureUnit {
    DEGREES("°"), PERCENT("%");

    override val separator: String get() = ""

    /** Grammar rules for unit names. */
    enum class Rule { FLEXED_FORM_FOR_DISTANCES_IN_GERMAN }
}
