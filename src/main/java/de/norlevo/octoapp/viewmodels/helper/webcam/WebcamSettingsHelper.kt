/*
 * Reads and writes webcam display settings for the printer instance identified by the core's
 * instanceId, through the printer configuration repository. Writes to scale type, last aspect
 * ratio and active webcam run as coroutines in the app scope with the core's exception handler, so
 * the functions return before the update lands. Reads take the repository's current value
 * synchronously, while configAspectRatio follows configuration changes as a flow.
 */
package de.norlevo.octoapp.viewmodels.helper.webcam

import de.norlevo.octoapp.base.data.models.ScaleType
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.viewmodels.BaseViewModelCore
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

@Suppress("MemberVisibilityCanBePrivate")
class WebcamSettingsHelper(
    private val core: BaseViewModelCore
) {

    private val tag = "WebcamSettingsManager"
    private val configRepository: PrinterConfigurationRepository = SharedBaseInjector.get().printerConfigRepository

    /**
     * Cold flow, so each collector starts its own subscription to this instance's configuration.
     */
    val configAspectRatio: Flow<Float> = ConfigAspectRatioFlow(
        upstream = configRepository.instanceInformationFlow(core.instanceId),
        helper = this,
    )

    fun storeScaleType(scaleType: ScaleType, isFullscreen: Boolean) {
        appScope.launch(core.coroutineExceptionHandler) {
            configRepository.updateAppSettings(core.instanceId) {
                if (isFullscreen) {
                    // Scale types are stored as ordinals, so reordering ScaleType entries changes
                    // what stored values mean.
                    it.copy(webcamFullscreenScaleType = scaleType.ordinal)
                } else {
                    it.copy(webcamScaleType = scaleType.ordinal)
                }
            }
        }
    }

    fun storeAspectRatio(ratio: String) {
        appScope.launch(core.coroutineExceptionHandler) {
            configRepository.updateAppSettings(core.instanceId) { it.copy(webcamLastAspectRatio = ratio) }
        }
    }

    fun nextWebcam(webcamCount: Int) = switchWebcam(index = null, webcamCount = webcamCount)

    private fun switchWebcam(index: Int?, webcamCount: Int) = appScope.launch(core.coroutineExceptionHandler) {
        // With a null index the selection wraps around: activeWebcamIndex 2 with webcamCount 3
        // gives (2 + 1) % 3 = 0.
        configRepository.updateAppSettings(core.instanceId) { settings ->
            (index ?: ((settings.activeWebcamIndex + 1) % webcamCount)).also { toIndex ->
                Napier.i(tag = tag, message = "Switching to webcam $toIndex")
            }.let { index ->
                settings.copy(activeWebcamIndex = index)
            }
        }
    }

    /**
     * The default applies only when there is no configuration or no app settings.
     */
    fun getScaleType(isFullscreen: Boolean, default: ScaleType) = ScaleType.entries[configRepository.get(core.instanceId)?.appSettings?.let { settings ->
        if (isFullscreen) {
            settings.webcamFullscreenScaleType
        } else {
            settings.webcamScaleType
        }
    } ?: default.ordinal]

    fun getInitialAspectRatio(): Float {
        val activeWebcamIndex = configRepository.get(core.instanceId)?.appSettings?.activeWebcamIndex ?: 0
        val config = configRepository.get(core.instanceId)
        val streamRatio = config?.let {
            // A stored last ratio takes precedence over the active webcam's configured ratio.
            it.appSettings?.webcamLastAspectRatio
                ?: it.settings?.webcam?.webcams?.getOrNull(activeWebcamIndex)?.videoAspectRatio
                ?: "16:9"
        } ?: "16:9"
        return getStreamRatioFloat(streamRatio)
    }

    internal fun getStreamRatioFloat(streamRatio: String) = try {
        // "4:3" gives 4 / 3 ≈ 1.33; a missing colon or a non-numeric part throws and falls back to
        // 16:9.
        streamRatio.split(":").let { parts ->
            parts[0].toFloat() / parts[1].toFloat()
        }
    } catch (e: Exception) {
        Napier.e("Failed to get aspect ratio from '$streamRatio'", e, tag)
        16f / 9
    }
}
