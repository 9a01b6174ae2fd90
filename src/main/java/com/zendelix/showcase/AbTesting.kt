package com.zendelix.showcase

/** A/B test variants used by the app's dialogs. */
object AbTesting {
    /** Layout of the GDPR consent questions: one combined question or two separate ones. */
    enum class AbTestingQuestionType(val key: String) { COMBINED("combined"), SEPARATE("separate") }
}
