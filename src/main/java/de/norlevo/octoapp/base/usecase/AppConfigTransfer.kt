package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.sharedexternalapis.http.ExternalApiHttpClient

/**
 * Where app configurations travel between devices: objects in a Firebase Storage bucket, reached
 * through its REST API. The system property `octoapp.configTransferUrl` points it elsewhere.
 */
object AppConfigTransfer {
    val storageUrl: String
        get() = System.getProperty("octoapp.configTransferUrl") ?: "https://firebasestorage.googleapis.com/v0/b/octoapp-config-backups/o"

    val httpClient by lazy { ExternalApiHttpClient() }
}
