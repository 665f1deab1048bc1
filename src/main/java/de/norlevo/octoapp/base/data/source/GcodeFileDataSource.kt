package de.norlevo.octoapp.base.data.source

/**
 * Where G-code files for the preview come from.
 */
interface GcodeFileDataSource {
    sealed class LoadState {
        data class Loading(val progress: Float) : LoadState()
        data class Failed(val exception: Throwable) : LoadState()
    }
}
