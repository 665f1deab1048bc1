/*
 * Turns the active printer's configuration, the network type and a retry counter into a flow of
 * webcam states for the controls. The three inputs are combined. Every combined value starts a
 * fresh emitWebcam through flatMapLatest, which cancels the run before it, so a stream never
 * outlives a change of webcam, settings, network or a retry. emitWebcam reads the resolved webcam
 * list, clamps the index and emits Loading. It then hands the collector to the data saver or to
 * one helper per settings type, except MJPEG, which is read here with its frames passed through
 * one LowOverheadMediator per connection. Any failure ends the run as an Error state.
 */
package de.norlevo.octoapp.viewmodels

import android.graphics.Bitmap
import androidx.media3.exoplayer.ExoPlayer
import de.norlevo.octoapp.base.data.models.ResolvedWebcamSettings
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.exceptions.WebcamDisabledException
import de.norlevo.octoapp.base.usecase.GetWebcamSettingsUseCase
import de.norlevo.octoapp.base.utils.ConnectivityHelper
import de.norlevo.octoapp.sharedcommon.Platform
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.octoapp.sharedexternalapis.mjpeg.MjpegConnection
import de.norlevo.octoapp.viewmodels.helper.LowOverheadMediator
import de.norlevo.octoapp.viewmodels.helper.webcam.BambuLabJpegWebcamHelper
import de.norlevo.octoapp.viewmodels.helper.webcam.DataSaverWebcamHelper
import de.norlevo.octoapp.viewmodels.helper.webcam.ExoWebcamHelper
import de.norlevo.octoapp.viewmodels.helper.webcam.HlsWebcamHelper
import de.norlevo.octoapp.viewmodels.helper.webcam.ObicoWebcamHelper
import de.norlevo.octoapp.viewmodels.helper.webcam.WebcamSettingsHelper
import io.github.aakira.napier.Napier
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * The printer's active webcam: frames of its MJPEG stream, of the data saver's snapshots (on a
 * cellular network, or always when set so), of the Bambu Lab camera or of Obico, or a video player
 * for HLS and RTSP (premium). It starts over when the active webcam or its settings change, on
 * a retry and when the network changes between cellular and not. Its work runs off the main
 * thread.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class WebcamControlsViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    private val tag = "WebcamControlsViewModelCore"
    private val graph = SharedBaseInjector.get()
    private val preferences = graph.preferences
    private val getWebcamSettingsUseCase = graph.getWebcamSettingsUseCase()
    private val dataSaverHelper = DataSaverWebcamHelper(this)
    private val hlsHelper = HlsWebcamHelper(this)
    private val exoHelper = ExoWebcamHelper()
    private val bambuLabHelper = BambuLabJpegWebcamHelper(this)
    private val obicoHelper = ObicoWebcamHelper(this)
    /**
     * Only its changes count: retry() bumps it, which makes combine emit again and flatMapLatest
     * restart with the same webcam and network.
     */
    private val retries = MutableStateFlow(0)
    val settingsHelper = WebcamSettingsHelper(this)

    /**
     * The webcam settings are part of the first pair only so that distinctUntilChanged lets a
     * change of them through, and the lambda drops them again. combine waits until each input has
     * a value, so nothing comes before the instance information is non-null and connectivity has
     * reported.
     */
    val state: Flow<State> = combine(
        graph.printerConfigRepository.instanceInformationFlow(instanceId).filterNotNull()
            .map { (it.appSettings?.activeWebcamIndex ?: 0) to it.settings?.webcam }.distinctUntilChanged(),
        ConnectivityHelper(graph.getKoin().get<Platform>().context).connectivityType
            .map { it == ConnectivityHelper.ConnectivityType.Cellular }.distinctUntilChanged(),
        retries,
    ) { (activeWebcam, _), cellular, _ -> activeWebcam to cellular }.flatMapLatest { (activeWebcam, cellular) ->
        flow { emitWebcam(activeWebcam, cellular) }.catch {
            Napier.e(tag = tag, message = "Webcam failed", throwable = it)
            // webcamCount is 0 and the index is the one asked for, not clamped, since the failure
            // may come before the webcam list was read.
            emit(State.Error(webcamCount = 0, currentWebcamIndex = activeWebcam, name = null, error = it))
        }
    }.flowOn(Dispatchers.Default)

    /**
     * state takes the active index only from the instance information flow, so a switch shows once
     * that information changes.
     */
    fun nextWebcam(webcamCount: Int) {
        settingsHelper.nextWebcam(webcamCount)
    }

    /**
     * No distinctUntilChanged follows combine, so going from 0 to 1 restarts the webcam even
     * though the index and network stay the same.
     */
    fun retry() = retries.update { it + 1 }

    private suspend fun FlowCollector<State>.emitWebcam(activeWebcam: Int, cellular: Boolean) {
        val all = getWebcamSettingsUseCase.execute(GetWebcamSettingsUseCase.Params(instanceId))
        // An index out of range falls back to the first webcam: active index 3 with two webcams
        // shows index 0.
        val index = activeWebcam.takeIf { it in all.indices } ?: 0
        // Without a webcam, the control stays hidden
        emit(State.Loading(webcamCount = all.size, currentWebcamIndex = index, name = all.getOrNull(index)?.webcam?.displayName))
        // With an empty list the index is 0, the Loading just emitted has count 0 and no name, and
        // the flow ends here, so that Loading stays the last state.
        val settings = all.getOrNull(index) ?: return
        val dataSaverInterval = preferences.dataSaverWebcamInterval
        Napier.i(tag = tag, message = "Showing webcam $index of ${all.size}: ${settings.description} (cellular=$cellular)")
        when {
            // The data saver comes before every type, unsupported ones too. It is used when it is
            // not limited to mobile networks, or on cellular; with the limit on and Wi-Fi, the
            // type decides.
            !preferences.dataSaverUseOnMobileNetworkOnly || cellular -> with(dataSaverHelper) { emit(settings, dataSaverInterval, index, all.size) }
            settings is ResolvedWebcamSettings.MjpegSettings -> emitMjpeg(settings, index, all.size)
            settings is ResolvedWebcamSettings.HlsSettings -> hlsHelper.emit(this, settings, index, all.size)
            // Unlike HLS, RTSP passes its fields one by one to the player helper, with a feature
            // name and the server certificates.
            settings is ResolvedWebcamSettings.RtspSettings -> exoHelper.emit(
                collector = this,
                webcam = settings.webcam,
                extraHeaders = settings.extraHeaders,
                url = settings.url,
                activeWebcam = index,
                webcamCount = all.size,
                featureName = "RTSP",
                serverCertificates = settings.serverCertificates,
            )

            settings is ResolvedWebcamSettings.BambuLabJpegSettings -> bambuLabHelper.emit(this, settings, index, all.size)
            settings is ResolvedWebcamSettings.ObicoSettings -> obicoHelper.emit(this, settings, index, all.size)
            else -> emit(
                State.Error(
                    webcamCount = all.size,
                    currentWebcamIndex = index,
                    name = settings.webcam.displayName,
                    error = WebcamDisabledException(getString("webcam___error_unsupported", settings.webcam.type?.displayName ?: settings.webcam.service)),
                    canRetry = false,
                )
            )
        }
    }

    /**
     * Each call opens one MjpegConnection and maps its snapshots to states. distinctUntilChangedBy
     * on the mediator lets only the first MjpegReady after each Loading through. Trace: Loading
     * (key null) passes; frame 1 creates mediator M and MjpegReady(M) passes; frame 2 is published
     * into M and its MjpegReady, keyed M again, is dropped. The frame size in the state therefore
     * stays that of the first frame after a Loading.
     */
    private suspend fun FlowCollector<State>.emitMjpeg(settings: ResolvedWebcamSettings.MjpegSettings, activeWebcam: Int, webcamCount: Int) {
        // Local to this call, so each connection, and each restart, gets its own mediator.
        var frames: LowOverheadMediator<State.MjpegReady.Frame>? = null
        val connection = MjpegConnection(streamUrl = settings.getUrl(instanceId), httpSettings = graph.httpClientSettings(), name = "webcam")
        emitAll(
            connection.load().map { snapshot ->
                when (snapshot) {
                    is MjpegConnection.MjpegSnapshot.Loading -> State.Loading(webcamCount, activeWebcam, settings.webcam.displayName)
                    is MjpegConnection.MjpegSnapshot.Frame -> {
                        // The receive time is the wall clock at mapping, and the frame delay is
                        // always 0 here.
                        val frame = State.MjpegReady.Frame(snapshot.frame, snapshot.analytics.fps, Clock.System.now().toEpochMilliseconds(), 0)
                        // One state per connection: later frames go through the mediator
                        val mediator = frames?.also { it.publishData(frame) } ?: LowOverheadMediator(frame).also { frames = it }
                        State.MjpegReady(
                            webcamCount = webcamCount,
                            currentWebcamIndex = activeWebcam,
                            name = settings.webcam.displayName,
                            frames = mediator,
                            flipH = settings.webcam.flipH,
                            flipV = settings.webcam.flipV,
                            rotate90 = settings.webcam.rotate90,
                            frameDelayMs = 0,
                            frameSizeWidthPx = snapshot.frame.width,
                            frameSizeHeightPx = snapshot.frame.height,
                        )
                    }
                }
            }.distinctUntilChangedBy { (it as? State.MjpegReady)?.frames }
        )
    }

    sealed class State {
        abstract val webcamCount: Int
        abstract val currentWebcamIndex: Int
        abstract val name: String?

        data class Loading(
            override val webcamCount: Int,
            override val currentWebcamIndex: Int,
            override val name: String? = null,
        ) : State()

        /**
         * Its equality includes frames, a LowOverheadMediator without its own equals, so two
         * MjpegReady states are equal only when they hold the same mediator.
         */
        data class MjpegReady(
            override val webcamCount: Int,
            override val currentWebcamIndex: Int,
            override val name: String?,
            val frames: LowOverheadMediator<Frame>,
            val flipH: Boolean,
            val flipV: Boolean,
            val rotate90: Boolean,
            val frameDelayMs: Long,
            val frameSizeWidthPx: Int,
            val frameSizeHeightPx: Int,
        ) : State() {
            // One frame as published through the mediator; fps comes from the connection's
            // analytics and so changes frame by frame.
            data class Frame(
                val bitmap: Bitmap,
                val fps: Float,
                val lastFrameReceivedTimestamp: Long,
                val frameDelay: Long,
            )
        }

        /**
         * Carries the live ExoPlayer itself together with what it plays and how to orient it.
         */
        data class VideoReady(
            override val webcamCount: Int,
            override val currentWebcamIndex: Int,
            override val name: String?,
            val player: ExoPlayer,
            val extraHeaders: Map<String, String>?,
            val uri: String,
            val flipH: Boolean,
            val flipV: Boolean,
            val rotate90: Boolean,
        ) : State()

        /**
         * The webcam needs [feature], which is not bought.
         */
        data class FeatureNotAvailable(
            override val webcamCount: Int,
            override val currentWebcamIndex: Int,
            override val name: String?,
            val uri: String,
            val feature: String,
        ) : State()

        /**
         * In this file canRetry is false only for a webcam type no branch handles; failures caught
         * around the run keep the default.
         */
        data class Error(
            override val webcamCount: Int,
            override val currentWebcamIndex: Int,
            override val name: String?,
            val error: Throwable,
            val canRetry: Boolean = true,
        ) : State()
    }
}
