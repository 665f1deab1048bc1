/*
 * Loads the printer configuration and returns early when an OctoPrint or Moonraker printer lacks
 * the companion plugin, or when no push token exists. Otherwise it sends one registration, built
 * from the token and platform details, through the engine's companion API. Other backend types go
 * straight to the token check.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.OctoPushMessaging
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.octoprint.dto.plugins.companion.AppRegistration
import de.norlevo.octoapp.sharedcommon.Platform

/**
 * Registers this device for the printer's notifications with its push token. OctoPrint and
 * Moonraker need the companion plugin for that; without a push token there is nothing to register.
 */
class RegisterWithCompanionPluginUseCase(
    private val printerConfigurationRepository: PrinterConfigurationRepository,
    private val printerEngineProvider: PrinterEngineProvider,
    private val platform: Platform,
) : UseCase<RegisterWithCompanionPluginUseCase.Params, Unit>() {

    data class Params(val instanceId: String)

    override suspend fun doExecute(param: Params, logger: Logger) {
        /**
         * A missing configuration throws IllegalArgumentException naming the id, rather than
         * returning quietly like the two checks below.
         */
        val config = requireNotNull(printerConfigurationRepository[param.instanceId]) { "No printer with id ${param.instanceId}" }
        /**
         * Only these two backend types depend on the plugin; for any other type the registration
         * is attempted regardless.
         */
        if (config.type in listOf(BackendType.OctoPrint, BackendType.Moonraker) && !config.hasCompanionPlugin()) {
            logger.i("No companion plugin on ${param.instanceId}")
            return
        }
        /**
         * logger.i returns Unit, so after logging this returns from doExecute when no token is
         * available.
         */
        val token = OctoPushMessaging.getPushToken() ?: return logger.i("No push token")

        /**
         * The token fallback, description, expiry and notification exclusions are sent as null;
         * the build number is widened to Long.
         */
        printerEngineProvider.printer(param.instanceId).octoAppCompanionApi.registerApp(
            AppRegistration(
                fcmToken = token,
                fcmTokenFallback = null,
                activityAutoStartToken = OctoPushMessaging.getActivityStartToken(),
                instanceId = config.id,
                displayName = platform.deviceName,
                displayDescription = null,
                model = platform.deviceModel,
                appVersion = platform.appVersion,
                appBuild = platform.appBuild.toLong(),
                appLanguage = platform.deviceLanguage,
                expireInSecs = null,
                excludeNotifications = null,
            )
        )
    }
}
