package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.sharedexternalapis.tutorials.TutorialApi
import de.norlevo.octoapp.sharedexternalapis.tutorials.model.Tutorial
import io.github.aakira.napier.Napier
import kotlinx.coroutines.launch

/**
 * The video tutorials, loaded once per app start.
 */
class TutorialsRepository(
    private val tutorialApi: TutorialApi,
    private val preferences: OctoPreferences,
) {

    private val tag = "TutorialsRepository"
    private var tutorials: List<Tutorial>? = null
    private var loading = false

    /**
     * How many tutorials are new since the user last looked; 0 until they are loaded, which the
     * first call starts.
     */
    fun getNewTutorialsCount(): Int {
        val loaded = tutorials
        if (loaded == null && !loading) {
            loading = true
            appScope.launch {
                try {
                    tutorials = tutorialApi.getTutorials()
                } catch (e: Exception) {
                    Napier.e(tag = tag, message = "Failed to load tutorials", throwable = e)
                } finally {
                    loading = false
                }
            }
        }
        return loaded?.count { it.isNew(preferences.tutorialsSeenAt) } ?: 0
    }

    /**
     * The tutorials, newest first; loaded on the first call.
     */
    suspend fun getTutorials(): List<Tutorial> = tutorials ?: tutorialApi.getTutorials().also { tutorials = it }
}
