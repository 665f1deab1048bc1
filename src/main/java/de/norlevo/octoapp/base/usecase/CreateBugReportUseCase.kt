package de.norlevo.octoapp.base.usecase

import android.os.Build
import io.github.aakira.napier.Napier

/**
 * Gathers the files of a bug report: a description of the device and what each registered source
 * hands in. A source that fails or has nothing is left out.
 */
class CreateBugReportUseCase : UseCase<Unit, CreateBugReportUseCase.BugReport>() {

    override suspend fun doExecute(param: Unit, logger: Logger): BugReport {
        val device = BugReport.File(
            bytes = "Device: ${Build.MANUFACTURER} ${Build.MODEL}\nAndroid: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n".encodeToByteArray(),
            name = "device.txt",
        )
        val files = Sources.all().mapNotNull { (name, provider) ->
            try {
                provider()
            } catch (e: Exception) {
                Napier.e(tag = "CreateBugReportUseCase", message = "Source $name failed", throwable = e)
                null
            }
        }
        logger.i("Bug report with ${files.size + 1} files")
        return BugReport(files = listOf(device) + files)
    }

    object Sources {
        private val sources = mutableMapOf<String, () -> BugReport.File?>()

        fun registerSource(name: String, provider: () -> BugReport.File?) = synchronized(sources) {
            sources[name] = provider
        }

        internal fun all() = synchronized(sources) { sources.toList() }
    }

    class BugReport(
        val files: List<File>,
    ) {
        class File(
            val bytes: ByteArray,
            val name: String,
        )
    }
}
