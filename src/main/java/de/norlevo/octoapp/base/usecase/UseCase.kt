package de.norlevo.octoapp.base.usecase

import io.github.aakira.napier.Napier

/**
 * Base of the use cases: runs [doExecute] with a logger tagged with the use case's name and logs
 * start, end and failure unless logging is suppressed.
 */
abstract class UseCase<Param, Result> {

    private var suppressLogging = false

    protected fun setSuppressLogging(suppress: Boolean) {
        suppressLogging = suppress
    }

    suspend fun execute(param: Param): Result {
        val logger = Logger(tag = this::class.simpleName ?: "UseCase", suppressed = suppressLogging)
        logger.i("Executing with $param")
        return try {
            doExecute(param, logger).also { logger.i("Finished") }
        } catch (e: Exception) {
            logger.i("Failed: ${e::class.simpleName}: ${e.message}")
            throw e
        }
    }

    protected abstract suspend fun doExecute(param: Param, logger: Logger): Result

    class Logger(private val tag: String, private val suppressed: Boolean) {
        fun d(message: String) {
            if (!suppressed) Napier.d(tag = tag, message = message)
        }

        fun i(message: String) {
            if (!suppressed) Napier.i(tag = tag, message = message)
        }
    }
}

suspend fun <Result> UseCase<Unit, Result>.execute() = execute(Unit)
