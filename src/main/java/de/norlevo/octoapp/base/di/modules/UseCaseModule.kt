/*
 * Makes the use cases built by the shared base injector available to this Dagger graph, so classes
 * here can take them as constructor or field dependencies. Each provider method forwards to
 * SharedBaseInjector.get() and returns the matching accessor's result without changing it. Dagger
 * chooses a provider by its return type, so the method names only need to be unique within the
 * class. The shared injector is looked up when a binding is resolved, not when the module is
 * created, so it must be ready before the first injection that needs one of these types.
 */
package de.norlevo.octoapp.base.di.modules

import dagger.Module
import dagger.Provides

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.ActivateMaterialUseCase
import de.norlevo.octoapp.base.usecase.ApplyTemperaturePresetUseCase
import de.norlevo.octoapp.base.usecase.ApplyWebcamTransformationsUseCase
import de.norlevo.octoapp.base.usecase.AutoConnectPrinterUseCase
import de.norlevo.octoapp.base.usecase.CancelObjectUseCase
import de.norlevo.octoapp.base.usecase.CancelPrintJobUseCase
import de.norlevo.octoapp.base.usecase.ConnectPrinterUseCase
import de.norlevo.octoapp.base.usecase.CreateBugReportUseCase
import de.norlevo.octoapp.base.usecase.CreateFolderUseCase
import de.norlevo.octoapp.base.usecase.CyclePsuUseCase
import de.norlevo.octoapp.base.usecase.DeleteFileUseCase
import de.norlevo.octoapp.base.usecase.DiscoverOctoPrintUseCase
import de.norlevo.octoapp.base.usecase.DownloadAppConfigTransferUseCase
import de.norlevo.octoapp.base.usecase.DownloadFileUseCase
import de.norlevo.octoapp.base.usecase.EmergencyStopUseCase
import de.norlevo.octoapp.base.usecase.ExecuteGcodeCommandUseCase
import de.norlevo.octoapp.base.usecase.ExecuteSystemCommandUseCase
import de.norlevo.octoapp.base.usecase.ExportAppConfigUseCase
import de.norlevo.octoapp.base.usecase.ExtrudeFilamentUseCase
import de.norlevo.octoapp.base.usecase.GenerateOctoEverywhereLiveLinkUseCase
import de.norlevo.octoapp.base.usecase.GetActiveHttpUrlUseCase
import de.norlevo.octoapp.base.usecase.GetAppLanguageUseCase
import de.norlevo.octoapp.base.usecase.GetCurrentPrinterProfileUseCase
import de.norlevo.octoapp.base.usecase.GetExtrusionShortcutsUseCase
import de.norlevo.octoapp.base.usecase.GetGcodeShortcutsUseCase
import de.norlevo.octoapp.base.usecase.GetMaterialsUseCase
import de.norlevo.octoapp.base.usecase.GetPowerDevicesUseCase
import de.norlevo.octoapp.base.usecase.GetPrinterConnectionUseCase
import de.norlevo.octoapp.base.usecase.GetRemoteServiceConnectUrlUseCase
import de.norlevo.octoapp.base.usecase.GetWebcamSettingsUseCase
import de.norlevo.octoapp.base.usecase.GetWebcamSnapshotUseCase
import de.norlevo.octoapp.base.usecase.HandleAutomaticLightEventUseCase
import de.norlevo.octoapp.base.usecase.HandleObicoAppPortalSuccessUseCase
import de.norlevo.octoapp.base.usecase.HandleOctoEverywhereAppPortalSuccessUseCase
import de.norlevo.octoapp.base.usecase.HomePrintHeadUseCase
import de.norlevo.octoapp.base.usecase.ImportAppConfigUseCase
import de.norlevo.octoapp.base.usecase.JogPrintHeadUseCase
import de.norlevo.octoapp.base.usecase.LoadFileReferencesUseCase
import de.norlevo.octoapp.base.usecase.LoadFilesUseCase
import de.norlevo.octoapp.base.usecase.MoveFileUseCase
import de.norlevo.octoapp.base.usecase.MovePrintHeadUseCase
import de.norlevo.octoapp.base.usecase.RegisterWithCompanionPluginUseCase
import de.norlevo.octoapp.base.usecase.RequestApiAccessUseCase
import de.norlevo.octoapp.base.usecase.SelectMmu2FilamentUseCase
import de.norlevo.octoapp.base.usecase.SetAlternativeWebUrlUseCase
import de.norlevo.octoapp.base.usecase.SetAppLanguageUseCase
import de.norlevo.octoapp.base.usecase.SetTargetTemperaturesUseCase
import de.norlevo.octoapp.base.usecase.SetTemperatureOffsetUseCase
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.base.usecase.TestPrinterNetworkStackUseCase
import de.norlevo.octoapp.base.usecase.TestWebcamNetworkStackUseCase
import de.norlevo.octoapp.base.usecase.TogglePausePrintJobUseCase
import de.norlevo.octoapp.base.usecase.TriggerInitialCancelObjectMessageUseCase
import de.norlevo.octoapp.base.usecase.TunePrintUseCase
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase
import de.norlevo.octoapp.base.usecase.UpdateNgrokTunnelUseCase
import de.norlevo.octoapp.base.usecase.UploadAppConfigTransferUseCase
import de.norlevo.octoapp.base.usecase.UploadFileUseCase

/**
 * The methods are instance methods and the class has a no-argument constructor, so Dagger can
 * create the module itself unless a component is given an instance. No scope annotation is
 * present, so Dagger calls a provider again at each injection site. Whether that call yields a new
 * object or a shared one depends only on SharedBaseInjector.
 */
@Module
class UseCaseModule {
    /**
     * No provider takes parameters, so Dagger sees no dependency edges between these bindings; any
     * wiring between use cases happens inside the shared injector.
     */
    @Provides
    fun getWebcamSettingsUseCase(): GetWebcamSettingsUseCase = SharedBaseInjector.get().getWebcamSettingsUseCase()

    /**
     * A second binding for the same return type anywhere in the same component, including another
     * provider here, is a duplicate-binding error at compile time.
     */
    @Provides
    fun getActiveHttpUrlUseCase(): GetActiveHttpUrlUseCase = SharedBaseInjector.get().getActiveHttpUrlUseCase()

    @Provides
    fun applyWebcamTransformationsUseCase(): ApplyWebcamTransformationsUseCase = SharedBaseInjector.get().applyWebcamTransformationsUseCase()

    @Provides
    fun getPowerDevicesUseCase(): GetPowerDevicesUseCase = SharedBaseInjector.get().getPowerDevicesUseCase()

    @Provides
    fun handleAutomaticLightEventUseCase(): HandleAutomaticLightEventUseCase = SharedBaseInjector.get().handleAutomaticLightEventUseCase()

    /**
     * The printer and webcam network tests are separate types, so Dagger keeps them as two
     * independent bindings even though their providers look the same.
     */
    @Provides
    fun testPrinterNetworkStackUseCase(): TestPrinterNetworkStackUseCase = SharedBaseInjector.get().testPrinterNetworkStackUseCase()

    @Provides
    fun testWebcamNetworkStackUseCase(): TestWebcamNetworkStackUseCase = SharedBaseInjector.get().testWebcamNetworkStackUseCase()

    @Provides
    fun discoverOctoPrintUseCase(): DiscoverOctoPrintUseCase = SharedBaseInjector.get().discoverOctoPrintUseCase()

    /**
     * Each call re-enters SharedBaseInjector.get() instead of caching its result in a field. A
     * replaced shared injector is therefore picked up on the next resolution.
     */
    @Provides
    fun updateInstanceCapabilitiesUseCase(): UpdateInstanceCapabilitiesUseCase = SharedBaseInjector.get().updateInstanceCapabilitiesUseCase()

    @Provides
    fun registerWithCompanionPluginUseCase(): RegisterWithCompanionPluginUseCase = SharedBaseInjector.get().registerWithCompanionPluginUseCase()

    @Provides
    fun getAppLanguageUseCase(): GetAppLanguageUseCase = SharedBaseInjector.get().getAppLanguageUseCase()

    /**
     * To expose another shared use case, add an accessor on the shared injector, then add a
     * provider here that returns exactly that type. A missing provider shows up as a
     * missing-binding error at compile time.
     */
    @Provides
    fun requestApiAccessUseCase(): RequestApiAccessUseCase = SharedBaseInjector.get().requestApiAccessUseCase()

    @Provides
    fun setTargetTemperaturesUseCase(): SetTargetTemperaturesUseCase = SharedBaseInjector.get().setTargetTemperaturesUseCase()

    @Provides
    fun setTemperatureOffsetUseCase(): SetTemperatureOffsetUseCase = SharedBaseInjector.get().setTemperatureOffsetUseCase()

    @Provides
    fun loadFilesUseCase(): LoadFilesUseCase = SharedBaseInjector.get().loadFilesUseCase()

    @Provides
    fun loadFileReferencesUseCase(): LoadFileReferencesUseCase = SharedBaseInjector.get().loadFileReferencesUseCase()

    /**
     * The cancel, start and pause print-job providers do not depend on each other and have no call
     * order; Dagger may resolve them in any sequence.
     */
    @Provides
    fun cancelPrintJobUseCase(): CancelPrintJobUseCase = SharedBaseInjector.get().cancelPrintJobUseCase()

    @Provides
    fun startPrintJobUseCase(): StartPrintJobUseCase = SharedBaseInjector.get().startPrintJobUseCase()

    @Provides
    fun togglePausePrintJobUseCase(): TogglePausePrintJobUseCase = SharedBaseInjector.get().togglePausePrintJobUseCase()

    @Provides
    fun getCurrentPrinterProfileUseCase(): GetCurrentPrinterProfileUseCase = SharedBaseInjector.get().getCurrentPrinterProfileUseCase()

    @Provides
    fun getWebcamSnapshotUseCase(): GetWebcamSnapshotUseCase = SharedBaseInjector.get().getWebcamSnapshotUseCase()

    @Provides
    fun createBugReportUseCase(): CreateBugReportUseCase = SharedBaseInjector.get().createBugReportUseCase()

    /**
     * The return type is declared explicitly rather than inferred. This keeps the binding key
     * fixed if the accessor's declared type ever changes to a subtype.
     */
    @Provides
    fun getRemoteServiceConnectUrlUseCase(): GetRemoteServiceConnectUrlUseCase = SharedBaseInjector.get().getRemoteServiceConnectUrlUseCase()

    @Provides
    fun handleOctoEverywhereAppPortalSuccessUseCase(): HandleOctoEverywhereAppPortalSuccessUseCase = SharedBaseInjector.get().handleOctoEverywhereAppPortalSuccessUseCase()

    @Provides
    fun handleObicoAppPortalSuccessUseCase(): HandleObicoAppPortalSuccessUseCase = SharedBaseInjector.get().handleObicoAppPortalSuccessUseCase()

    /**
     * The config import, export, upload and download use cases are four distinct types, so a
     * consumer can take any subset of them without pulling in the others.
     */
    @Provides
    fun importAppConfigUseCase(): ImportAppConfigUseCase = SharedBaseInjector.get().importAppConfigUseCase()

    @Provides
    fun exportAppConfigUseCase(): ExportAppConfigUseCase = SharedBaseInjector.get().exportAppConfigUseCase()

    @Provides
    fun uploadAppConfigTransferUseCase(): UploadAppConfigTransferUseCase = SharedBaseInjector.get().uploadAppConfigTransferUseCase()

    @Provides
    fun downloadAppConfigTransferUseCase(): DownloadAppConfigTransferUseCase = SharedBaseInjector.get().downloadAppConfigTransferUseCase()

    @Provides
    fun setAlternativeWebUrlUseCase(): SetAlternativeWebUrlUseCase = SharedBaseInjector.get().setAlternativeWebUrlUseCase()

    @Provides
    fun updateNgrokTunnelUseCase(): UpdateNgrokTunnelUseCase = SharedBaseInjector.get().updateNgrokTunnelUseCase()

    /**
     * The connect, auto-connect and connection-lookup use cases are injected separately. Any state
     * they share lives in the objects the shared injector hands out, not in this module.
     */
    @Provides
    fun connectPrinterUseCase(): ConnectPrinterUseCase = SharedBaseInjector.get().connectPrinterUseCase()

    @Provides
    fun autoConnectPrinterUseCase(): AutoConnectPrinterUseCase = SharedBaseInjector.get().autoConnectPrinterUseCase()

    @Provides
    fun getPrinterConnectionUseCase(): GetPrinterConnectionUseCase = SharedBaseInjector.get().getPrinterConnectionUseCase()

    @Provides
    fun setAppLanguageUseCase(): SetAppLanguageUseCase = SharedBaseInjector.get().setAppLanguageUseCase()

    /**
     * Failures inside the accessor, such as an uninitialised shared injector, are not caught here.
     * They surface as an exception while the consuming component is being injected.
     */
    @Provides
    fun executeSystemCommandUseCase(): ExecuteSystemCommandUseCase = SharedBaseInjector.get().executeSystemCommandUseCase()

    @Provides
    fun emergencyStopUseCase(): EmergencyStopUseCase = SharedBaseInjector.get().emergencyStopUseCase()

    @Provides
    fun activateMaterialUseCase(): ActivateMaterialUseCase = SharedBaseInjector.get().activateMaterialUseCase()

    @Provides
    fun getMaterialsUseCase(): GetMaterialsUseCase = SharedBaseInjector.get().getMaterialsUseCase()

    @Provides
    fun cyclePsuUseCase(): CyclePsuUseCase = SharedBaseInjector.get().cyclePsuUseCase()

    /**
     * The jog, move and home print-head providers are separate bindings, so a screen can depend on
     * only the movement kind it uses.
     */
    @Provides
    fun jogPrintHeadUseCase(): JogPrintHeadUseCase = SharedBaseInjector.get().jogPrintHeadUseCase()

    @Provides
    fun movePrintHeadUseCase(): MovePrintHeadUseCase = SharedBaseInjector.get().movePrintHeadUseCase()

    @Provides
    fun homePrintHeadUseCase(): HomePrintHeadUseCase = SharedBaseInjector.get().homePrintHeadUseCase()

    /**
     * The G-code execution and G-code shortcut providers are separate bindings, so each can be
     * injected on its own.
     */
    @Provides
    fun executeGcodeCommandUseCase(): ExecuteGcodeCommandUseCase = SharedBaseInjector.get().executeGcodeCommandUseCase()

    @Provides
    fun extrudeFilamentUseCase(): ExtrudeFilamentUseCase = SharedBaseInjector.get().extrudeFilamentUseCase()

    @Provides
    fun getExtrusionShortcutsUseCase(): GetExtrusionShortcutsUseCase = SharedBaseInjector.get().getExtrusionShortcutsUseCase()

    @Provides
    fun getGcodeShortcutsUseCase(): GetGcodeShortcutsUseCase = SharedBaseInjector.get().getGcodeShortcutsUseCase()

    @Provides
    fun tunePrintUseCase(): TunePrintUseCase = SharedBaseInjector.get().tunePrintUseCase()

    /**
     * The cancel-object and initial-message providers are separate bindings. Any link between them
     * is set up by the shared injector, not by Dagger through this module.
     */
    @Provides
    fun cancelObjectUseCase(): CancelObjectUseCase = SharedBaseInjector.get().cancelObjectUseCase()

    @Provides
    fun triggerInitialCancelObjectMessageUseCase(): TriggerInitialCancelObjectMessageUseCase = SharedBaseInjector.get().triggerInitialCancelObjectMessageUseCase()

    @Provides
    fun selectMmu2FilamentUseCase(): SelectMmu2FilamentUseCase = SharedBaseInjector.get().selectMmu2FilamentUseCase()

    @Provides
    fun generateOctoEverywhereLiveLinkUseCase(): GenerateOctoEverywhereLiveLinkUseCase = SharedBaseInjector.get().generateOctoEverywhereLiveLinkUseCase()

    /**
     * The file providers from here down are plain pass-throughs like the rest. File-operation
     * behaviour is decided entirely by the returned objects.
     */
    @Provides
    fun deleteFileUseCase(): DeleteFileUseCase = SharedBaseInjector.get().deleteFileUseCase()

    @Provides
    fun moveFileUseCase(): MoveFileUseCase = SharedBaseInjector.get().moveFileUseCase()

    @Provides
    fun downloadFileUseCase(): DownloadFileUseCase = SharedBaseInjector.get().downloadFileUseCase()

    @Provides
    fun createFolderUseCase(): CreateFolderUseCase = SharedBaseInjector.get().createFolderUseCase()

    @Provides
    fun uploadFileUseCase(): UploadFileUseCase = SharedBaseInjector.get().uploadFileUseCase()

    /**
     * This is the last provider; new ones can go anywhere in the class, because Dagger ignores
     * declaration order.
     */
    @Provides
    fun applyTemperaturePresetUseCase(): ApplyTemperaturePresetUseCase = SharedBaseInjector.get().applyTemperaturePresetUseCase()
}
