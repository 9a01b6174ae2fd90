package com.zendelix.showcase

import android.content.Context
import com.zendelix.showcase.AbTesting.AbTestingQuestionType
import kotlin.random.Random

/**
 * A/B test of the GDPR partner-offer consent: each installation is assigned once, at random, to
 * the combined or the separate question layout. Only the combined variant needs this prompt; the
 * separate layout is the default consent screen.
 */
class PartnerConsentPrompt private constructor(private val context: Context) {

    class Factory {
        private var instance: PartnerConsentPrompt? = null

        @Synchronized
        fun getInstance(context: Context): PartnerConsentPrompt =
            instance ?: PartnerConsentPrompt(context.applicationContext).also { instance = it }
    }

    /** Hands the key of the assigned question layout to [callback], which opens the consent screen. */
    fun setPartnerCallback(callback: (String) -> Unit) {
        callback(variant(context).key)
    }

    companion object {
        private const val PREFS = "ab_testing"
        private const val KEY_VARIANT = "gdpr_question_type"

        @JvmField
        val FACTORY = Factory()

        private fun variant(context: Context): AbTestingQuestionType {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            AbTestingQuestionType.values().firstOrNull { it.key == prefs.getString(KEY_VARIANT, null) }?.let { return it }
            val assigned = if (Random.nextBoolean()) AbTestingQuestionType.COMBINED else AbTestingQuestionType.SEPARATE
            prefs.edit().putString(KEY_VARIANT, assigned.key).apply()
            return assigned
        }

        @JvmStatic
        fun isRequired(context: Context): Boolean = variant(context) == AbTestingQuestionType.COMBINED
    }
}
