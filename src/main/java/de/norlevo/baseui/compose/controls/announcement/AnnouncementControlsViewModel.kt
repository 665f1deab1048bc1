/*
 * Wraps the shared announcements core for one printer instance and layers the app's preferences
 * over it. Announcement ids the user hid are filtered out of the state, and the time before which
 * the notification permission is asked again is stored. The state is filtered again whenever the
 * core state or the hidden ids change.
 */
package de.norlevo.baseui.compose.controls.announcement

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.viewmodels.Announcement
import de.norlevo.octoapp.viewmodels.AnnouncementControlsViewModelCore
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class AnnouncementControlsViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = AnnouncementControlsViewModelCore(instanceId)
    private val preferences = SharedBaseInjector.get().preferences

    /**
     * The core's announcements but those the user hid.
     */
    val state: StateFlow<AnnouncementControlsViewModelCore.State> = core.state.combine(preferences.updatedFlow.map { it.hiddenAnnouncements }) { state, hidden ->
        state.copy(announcements = state.announcements.filter { it.id !in hidden })
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.whileSubscribedOcto,
        initialValue = AnnouncementControlsViewModelCore.State(),
    )

    fun hide(announcement: Announcement) {
        // Only the id is stored, so the filter in state drops every announcement with that id.
        preferences.hiddenAnnouncements += announcement.id
    }

    fun checkNotificationNow() = core.checkNotificationNow()

    /**
     * The notification permission is not asked for again in the next 8 weeks.
     */
    fun askNotificationPermissionLater() {
        // 8.days * 7 comes to 56 days from the current instant.
        preferences.askNotificationPermissionNotBefore = Clock.System.now().plus(8.days * 7)
    }

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        // Used as the view model key, so each printer instance gets its own view model.
        val id = this::class.qualifiedName + "@" + instanceId

        /**
         * create ignores modelClass and always builds this view model, so the cast only holds when
         * this class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = AnnouncementControlsViewModel(instanceId) as T
    }
}
