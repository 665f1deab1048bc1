package de.norlevo.octoapp.engine.bambu.connection

import kotlinx.coroutines.CoroutineScope

/** Sends QUIT through the handler, capturing any failure in the result. */
internal class ConnectQuit(private val handler: BambuFtpClient.Handler) {
    /**
     * A failure from quit comes back as a failed Result instead of being thrown.
     */
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        handler.quit()
    }
}
