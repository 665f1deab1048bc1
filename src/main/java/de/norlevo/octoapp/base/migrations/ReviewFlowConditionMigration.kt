/*
 * Reads review flow conditions stored as JSON in shared preferences and converts them to the
 * current model. The start time in epoch milliseconds becomes an Instant. The result is saved
 * through the shared preferences object and the old JSON is removed. With the JSON gone, later
 * calls find nothing and only log.
 */
package de.norlevo.octoapp.base.migrations

import androidx.core.content.edit
import com.google.gson.Gson
import de.norlevo.octoapp.base.di.BaseInjector
import de.norlevo.octoapp.base.di.SharedBaseInjector
import io.github.aakira.napier.Napier
import kotlin.time.Instant

class ReviewFlowConditionMigration {

    private val tag = "ReviewFlowConditionMigration"
    private val gson = Gson()

    /**
     * Shape of the old JSON, parsed by Gson. firstStart holds epoch milliseconds.
     */
    private data class ReviewFlowConditions(
        val appLaunchCounter: Int = 0,
        val firstStart: Long = System.currentTimeMillis(),
        val printWasActive: Boolean = false
    )

    fun migrate() {
        loadConditions()?.let {
            Napier.i(message = "ReviewFlowConditionMigration running...", tag = tag)
            // For example, firstStart 1000 becomes the Instant one second after the epoch. The
            // counter and flag are copied unchanged.
            val migrated = de.norlevo.octoapp.base.models.ReviewFlowConditions(
                appLaunchCounter = it.appLaunchCounter,
                firstStart = Instant.fromEpochMilliseconds(it.firstStart),
                printWasActive = it.printWasActive
            )
            SharedBaseInjector.get().preferences.reviewFlowConditions = migrated
            // Runs only after the new value has been assigned.
            clearConditions()
        }
        Napier.i(message = "ReviewFlowConditionMigration done", tag = tag)
    }

    private fun storeConditions(conditions: ReviewFlowConditions) = BaseInjector.get().sharedPreferences().edit {
        putString(KEY_CONDITIONS, gson.toJson(conditions))
    }

    /**
     * Null when the key is absent. Otherwise the parsed old conditions.
     */
    private fun loadConditions() = BaseInjector.get().sharedPreferences()
        .getString(KEY_CONDITIONS, null)?.let {
            gson.fromJson(it, ReviewFlowConditions::class.java)
        }

    private fun clearConditions() = BaseInjector.get().sharedPreferences().edit {
        remove(KEY_CONDITIONS)
    }

    companion object {
        private const val KEY_CONDITIONS = "app_review_trigger_conditions"
    }
}
