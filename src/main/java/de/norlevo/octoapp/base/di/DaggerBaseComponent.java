/*
 * Wires the app's shared objects for the Dagger BaseComponent interface. A Builder collects module
 * instances, build() fills in defaults for every module except AndroidModule, and
 * BaseComponentImpl answers each interface method by calling a module's static provide method with
 * the modules it holds. Three objects (OctoPreferences, NotificationIdRepository and
 * AndroidMediaFileHelper) go through DoubleCheck providers set up once in initialize, so exactly
 * one of each exists per component. Every other accessor calls its module method or constructor
 * again on each request. Because both constructors are private, a component can only be made
 * through builder() followed by build().
 */
package de.norlevo.octoapp.base.di;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.norlevo.octoapp.base.OctoPreferences;
import de.norlevo.octoapp.base.data.OctoPrintInstanceInformationSerializer;
import de.norlevo.octoapp.base.data.repository.AndroidMediaFileHelper;
import de.norlevo.octoapp.base.data.repository.ControlsPreferencesRepository;
import de.norlevo.octoapp.base.data.repository.ExtrusionHistoryRepository;
import de.norlevo.octoapp.base.data.repository.GcodeFileRepository;
import de.norlevo.octoapp.base.data.repository.GcodeHistoryRepository;
import de.norlevo.octoapp.base.data.repository.MediaFileRepository;
import de.norlevo.octoapp.base.data.repository.NotificationIdRepository;
import de.norlevo.octoapp.base.data.repository.PinnedMenuItemRepository;
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository;
import de.norlevo.octoapp.base.data.repository.SerialCommunicationLogsRepository;
import de.norlevo.octoapp.base.data.repository.TemperatureDataRepository;
import de.norlevo.octoapp.base.data.repository.TimelapseRepository;
import de.norlevo.octoapp.base.data.repository.TutorialsRepository;
import de.norlevo.octoapp.base.data.source.LocalGcodeFileDataSource;
import de.norlevo.octoapp.base.di.modules.AndroidModule;
import de.norlevo.octoapp.base.di.modules.AndroidModule_ProvideAppFactory;
import de.norlevo.octoapp.base.di.modules.AndroidModule_ProvideContextFactory;
import de.norlevo.octoapp.base.di.modules.AndroidModule_ProvideLocalizedContextFactory;
import de.norlevo.octoapp.base.di.modules.AndroidModule_ProvideOctoPreferencesFactory;
import de.norlevo.octoapp.base.di.modules.AndroidModule_SharedPreferencesFactory;
import de.norlevo.octoapp.base.di.modules.DataSourceModule_ProvideLocalGcodeFileDataSourceFactory;
import de.norlevo.octoapp.base.di.modules.DataSourceModule_ProvideOctoPrintInstanceInformationSerializedFactory;
import de.norlevo.octoapp.base.di.modules.FileModule;
import de.norlevo.octoapp.base.di.modules.FileModule_ProvidePublicCacheDirFactory;
import de.norlevo.octoapp.base.di.modules.FileModule_ProvidePublicFileFactoryFactory;
import de.norlevo.octoapp.base.di.modules.FirebaseModule;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideAndroidMediaFileHelperFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideExtrusionHistoryRepositoryFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideGcodeFileRepositoryFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideGcodeHistoryRepositoryFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideLocalDnsResolverFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideMediaFileRepositoryFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideNotificationIdRepositoryFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideOctoPrintProviderFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideOctoPrintRepositoryFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvidePinnedMenuItemRepositoryFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideSerialCommunicationLogsRepositoryFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideSslKeyStoreHandlerFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideTemperatureDataRepositoryFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideTimelapseRepositoryFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideTutorialsRepositoryFactory;
import de.norlevo.octoapp.base.di.modules.OctoPrintModule_ProvideWidgetPreferencesRepositoryFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_ActivateMaterialUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_ApplyTemperaturePresetUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_AutoConnectPrinterUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_CancelObjectUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_CancelPrintJobUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_CreateBugReportUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_CreateFolderUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_CyclePsuUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_DeleteFileUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_DiscoverOctoPrintUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_DownloadAppConfigTransferUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_EmergencyStopUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_ExecuteGcodeCommandUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_ExecuteSystemCommandUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_ExportAppConfigUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_ExtrudeFilamentUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_GetActiveHttpUrlUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_GetAppLanguageUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_GetExtrusionShortcutsUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_GetGcodeShortcutsUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_GetMaterialsUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_GetPowerDevicesUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_GetPrinterConnectionUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_GetRemoteServiceConnectUrlUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_GetWebcamSettingsUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_GetWebcamSnapshotUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_HandleAutomaticLightEventUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_HandleObicoAppPortalSuccessUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_HandleOctoEverywhereAppPortalSuccessUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_HomePrintHeadUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_ImportAppConfigUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_JogPrintHeadUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_LoadFileReferencesUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_LoadFilesUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_MoveFileUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_MovePrintHeadUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_RegisterWithCompanionPluginUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_RequestApiAccessUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_SelectMmu2FilamentUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_SetAlternativeWebUrlUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_SetAppLanguageUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_SetTargetTemperaturesUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_SetTemperatureOffsetUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_StartPrintJobUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_TestPrinterNetworkStackUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_TestWebcamNetworkStackUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_TogglePausePrintJobUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_TriggerInitialCancelObjectMessageUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_TunePrintUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_UpdateInstanceCapabilitiesUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_UpdateNgrokTunnelUseCaseFactory;
import de.norlevo.octoapp.base.di.modules.UseCaseModule_UploadAppConfigTransferUseCaseFactory;
import de.norlevo.octoapp.base.network.CachedDns;
import de.norlevo.octoapp.base.network.PrinterEngineProvider;
import de.norlevo.octoapp.base.network.SslKeyStoreHandler;
import de.norlevo.octoapp.base.usecase.ActivateMaterialUseCase;
import de.norlevo.octoapp.base.usecase.AddMediaToGalleryUseCase;
import de.norlevo.octoapp.base.usecase.ApplyAppThemeUseCase;
import de.norlevo.octoapp.base.usecase.ApplyTemperaturePresetUseCase;
import de.norlevo.octoapp.base.usecase.AutoConnectPrinterUseCase;
import de.norlevo.octoapp.base.usecase.CancelObjectUseCase;
import de.norlevo.octoapp.base.usecase.CancelPrintJobUseCase;
import de.norlevo.octoapp.base.usecase.CreateBugReportUseCase;
import de.norlevo.octoapp.base.usecase.CreateFolderUseCase;
import de.norlevo.octoapp.base.usecase.CreateProgressAppWidgetDataUseCase;
import de.norlevo.octoapp.base.usecase.CyclePsuUseCase;
import de.norlevo.octoapp.base.usecase.DeleteFileUseCase;
import de.norlevo.octoapp.base.usecase.DiscoverOctoPrintUseCase;
import de.norlevo.octoapp.base.usecase.DownloadAppConfigTransferUseCase;
import de.norlevo.octoapp.base.usecase.EmergencyStopUseCase;
import de.norlevo.octoapp.base.usecase.ExecuteGcodeCommandUseCase;
import de.norlevo.octoapp.base.usecase.ExecuteSystemCommandUseCase;
import de.norlevo.octoapp.base.usecase.ExportAppConfigUseCase;
import de.norlevo.octoapp.base.usecase.ExtrudeFilamentUseCase;
import de.norlevo.octoapp.base.usecase.GetAppLanguageUseCase;
import de.norlevo.octoapp.base.usecase.GetExtrusionShortcutsUseCase;
import de.norlevo.octoapp.base.usecase.GetGcodeShortcutsUseCase;
import de.norlevo.octoapp.base.usecase.GetMaterialsUseCase;
import de.norlevo.octoapp.base.usecase.GetPowerDevicesUseCase;
import de.norlevo.octoapp.base.usecase.GetPrinterConnectionUseCase;
import de.norlevo.octoapp.base.usecase.GetRemoteServiceConnectUrlUseCase;
import de.norlevo.octoapp.base.usecase.GetWebcamSettingsUseCase;
import de.norlevo.octoapp.base.usecase.GetWebcamSnapshotUseCase;
import de.norlevo.octoapp.base.usecase.HandleAutomaticLightEventUseCase;
import de.norlevo.octoapp.base.usecase.HandleObicoAppPortalSuccessUseCase;
import de.norlevo.octoapp.base.usecase.HandleOctoEverywhereAppPortalSuccessUseCase;
import de.norlevo.octoapp.base.usecase.HomePrintHeadUseCase;
import de.norlevo.octoapp.base.usecase.ImportAppConfigUseCase;
import de.norlevo.octoapp.base.usecase.JogPrintHeadUseCase;
import de.norlevo.octoapp.base.usecase.LoadFileReferencesUseCase;
import de.norlevo.octoapp.base.usecase.LoadFilesUseCase;
import de.norlevo.octoapp.base.usecase.MoveFileUseCase;
import de.norlevo.octoapp.base.usecase.MovePrintHeadUseCase;
import de.norlevo.octoapp.base.usecase.OpenOctoprintWebUseCase;
import de.norlevo.octoapp.base.usecase.RegisterWithCompanionPluginUseCase;
import de.norlevo.octoapp.base.usecase.RequestApiAccessUseCase;
import de.norlevo.octoapp.base.usecase.SelectMmu2FilamentUseCase;
import de.norlevo.octoapp.base.usecase.SetAlternativeWebUrlUseCase;
import de.norlevo.octoapp.base.usecase.SetAppLanguageUseCase;
import de.norlevo.octoapp.base.usecase.SetTargetTemperaturesUseCase;
import de.norlevo.octoapp.base.usecase.SetTemperatureOffsetUseCase;
import de.norlevo.octoapp.base.usecase.ShareFileUseCase;
import de.norlevo.octoapp.base.usecase.ShareImageUseCase;
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase;
import de.norlevo.octoapp.base.usecase.TestPrinterNetworkStackUseCase;
import de.norlevo.octoapp.base.usecase.TestWebcamNetworkStackUseCase;
import de.norlevo.octoapp.base.usecase.TogglePausePrintJobUseCase;
import de.norlevo.octoapp.base.usecase.TriggerInitialCancelObjectMessageUseCase;
import de.norlevo.octoapp.base.usecase.TunePrintUseCase;
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase;
import de.norlevo.octoapp.base.usecase.UpdateNgrokTunnelUseCase;
import de.norlevo.octoapp.base.usecase.UploadAppConfigTransferUseCase;

import java.io.File;

/**
 * Holds only the static entry point, and its private constructor blocks instantiation. Callers
 * reach a component solely through builder().build().
 */
public final class DaggerBaseComponent {
  private DaggerBaseComponent() {
  }

  /**
   * Returns a new Builder on each call, and builders share no fields. Two separate chains
   * therefore produce independent components, each with its own scoped OctoPreferences,
   * NotificationIdRepository and AndroidMediaFileHelper.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects modules before the component exists. Each setter rejects null through
   * Preconditions.checkNotNull, which throws NullPointerException, and returns this so calls can
   * be chained. Calling the same setter twice keeps only the last module passed.
   */
  public static final class Builder {
    /**
     * Stays null until its setter runs. If it is still null, build() replaces it with a
     * no-argument UseCaseModule.
     */
    private de.norlevo.octoapp.base.di.modules.UseCaseModule useCaseModule;

    private de.norlevo.octoapp.base.di.modules.DataSourceModule dataSourceModule;

    /**
     * Has no default, unlike the other stored modules. Context, Application, SharedPreferences,
     * the localized Context and the public directory all come from it, so build() refuses to
     * continue without it.
     */
    private AndroidModule androidModule;

    private OctoPrintModule octoPrintModule;

    private FileModule fileModule;

    private Builder() {
    }

    /**
     * Mandatory setter. If it is skipped, build() throws before any component is created.
     */
    public Builder androidModule(AndroidModule androidModule) {
      this.androidModule = Preconditions.checkNotNull(androidModule);
      return this;
    }

    public Builder loggingModule(de.norlevo.octoapp.base.di.modules.LoggingModule loggingModule) {
      Preconditions.checkNotNull(loggingModule);
      return this;
    }

    /**
     * Optional. When it is never called, build() falls back to new OctoPrintModule(), and every
     * repository, DNS resolver and engine provider accessor uses that instance.
     */
    public Builder octoPrintModule(OctoPrintModule octoPrintModule) {
      this.octoPrintModule = Preconditions.checkNotNull(octoPrintModule);
      return this;
    }

    /**
     * Optional. When it is left unset, build() supplies a no-argument DataSourceModule, which
     * backs the local gcode data source and the instance-information serializer.
     */
    public Builder dataSourceModule(
        de.norlevo.octoapp.base.di.modules.DataSourceModule dataSourceModule) {
      this.dataSourceModule = Preconditions.checkNotNull(dataSourceModule);
      return this;
    }

    public Builder firebaseModule(FirebaseModule firebaseModule) {
      Preconditions.checkNotNull(firebaseModule);
      return this;
    }

    /**
     * Optional. When it is left unset, build() creates a FileModule, which supplies the public
     * directory and the PublicFileFactory used by the sharing and gallery use cases.
     */
    public Builder fileModule(FileModule fileModule) {
      this.fileModule = Preconditions.checkNotNull(fileModule);
      return this;
    }

    /**
     * Optional. When it is left unset, build() uses a no-argument UseCaseModule, which backs
     * nearly every use case accessor and the language lookup inside localizedContext().
     */
    public Builder useCaseModule(de.norlevo.octoapp.base.di.modules.UseCaseModule useCaseModule) {
      this.useCaseModule = Preconditions.checkNotNull(useCaseModule);
      return this;
    }

    /**
     * First verifies androidModule through checkBuilderRequirement, which throws
     * IllegalStateException naming AndroidModule if it is null. It then fills each missing
     * optional module with a fresh instance. For example, builder().androidModule(m).build()
     * yields a component holding m plus new OctoPrintModule, DataSourceModule, FileModule and
     * UseCaseModule objects. The defaults are written back into this builder, so a second build()
     * reuses those same module instances but creates a new component with its own scoped
     * providers.
     */
    public BaseComponent build() {
      Preconditions.checkBuilderRequirement(androidModule, AndroidModule.class);
      if (octoPrintModule == null) {
        this.octoPrintModule = new OctoPrintModule();
      }
      if (dataSourceModule == null) {
        this.dataSourceModule = new de.norlevo.octoapp.base.di.modules.DataSourceModule();
      }
      if (fileModule == null) {
        this.fileModule = new FileModule();
      }
      if (useCaseModule == null) {
        this.useCaseModule = new de.norlevo.octoapp.base.di.modules.UseCaseModule();
      }
      return new BaseComponentImpl(androidModule, octoPrintModule, dataSourceModule, fileModule, useCaseModule);
    }
  }

  /**
   * Serves every BaseComponent accessor from five module references kept for its lifetime. Outside
   * initialize, accessors that need a Context fetch it from AndroidModule directly on each call
   * instead of going through provideContextProvider.
   */
  private static final class BaseComponentImpl implements BaseComponent {
    private final BaseComponentImpl baseComponentImpl = this;

    /**
     * Unscoped, so each get() asks AndroidModule for the Context again. The SharedPreferences
     * factory and the NotificationIdRepository factory both capture this provider.
     */
    Provider<Context> provideContextProvider;

    /**
     * Unscoped, and fed only into the OctoPreferences factory. The public sharedPreferences()
     * accessor does not read it.
     */
    Provider<SharedPreferences> sharedPreferencesProvider;

    /**
     * Wrapped in DoubleCheck: the first get() builds OctoPreferences from SharedPreferences, and
     * later calls from any thread return that same object. Both octoPreferences() and
     * applyAppThemeUseCase() read it, so they share one instance.
     */
    Provider<OctoPreferences> provideOctoPreferencesProvider;

    /**
     * Unscoped, and consumed only by the NotificationIdRepository factory. The public
     * octoPrintRepository() accessor calls the module directly instead.
     */
    Provider<PrinterConfigurationRepository> provideOctoPrintRepositoryProvider;

    /**
     * Scoped per component through DoubleCheck. It is built lazily on the first get(), from the
     * printer-configuration and Context providers.
     */
    Provider<NotificationIdRepository> provideNotificationIdRepositoryProvider;

    /**
     * Scoped per component. The first get() creates the helper, handing its factory the
     * MediaFileRepository provider.
     */
    Provider<AndroidMediaFileHelper> provideAndroidMediaFileHelperProvider;

    /**
     * Unscoped. It is passed to the helper's factory, and that factory decides when, and how
     * often, to call it.
     */
    Provider<MediaFileRepository> provideMediaFileRepositoryProvider;

    /**
     * The module fields back all the direct accessors below. They are final and assigned before
     * initialize runs, but initialize works from its parameters rather than from these fields.
     */
    private final AndroidModule androidModule;

    private final de.norlevo.octoapp.base.di.modules.UseCaseModule useCaseModule;

    private final FileModule fileModule;

    private final OctoPrintModule octoPrintModule;

    private final de.norlevo.octoapp.base.di.modules.DataSourceModule dataSourceModule;

    /**
     * Stores the modules and then builds the provider graph. Once the constructor returns, every
     * accessor is usable, and no provided value has been created yet.
     */
    BaseComponentImpl(AndroidModule androidModuleParam,
        OctoPrintModule octoPrintModuleParam,
        de.norlevo.octoapp.base.di.modules.DataSourceModule dataSourceModuleParam,
        FileModule fileModuleParam,
        de.norlevo.octoapp.base.di.modules.UseCaseModule useCaseModuleParam) {
      this.androidModule = androidModuleParam;
      this.useCaseModule = useCaseModuleParam;
      this.fileModule = fileModuleParam;
      this.octoPrintModule = octoPrintModuleParam;
      this.dataSourceModule = dataSourceModuleParam;
      initialize(androidModuleParam, octoPrintModuleParam, dataSourceModuleParam, fileModuleParam, useCaseModuleParam);

    }

    /**
     * Order matters here because each factory captures the provider object it receives at
     * creation. A provider must therefore be assigned before any factory that takes it: Context
     * before SharedPreferences before OctoPreferences, the printer-configuration provider before
     * NotificationIdRepository, and the media file provider before AndroidMediaFileHelper.
     * Swapping two of these lines would hand a factory a null provider. DoubleCheck defers the
     * scoped values until their first get().
     */
    @SuppressWarnings("unchecked")
    private void initialize(final AndroidModule androidModuleParam,
        final OctoPrintModule octoPrintModuleParam,
        final de.norlevo.octoapp.base.di.modules.DataSourceModule dataSourceModuleParam,
        final FileModule fileModuleParam,
        final de.norlevo.octoapp.base.di.modules.UseCaseModule useCaseModuleParam) {
      this.provideContextProvider = AndroidModule_ProvideContextFactory.create(androidModuleParam);
      this.sharedPreferencesProvider = AndroidModule_SharedPreferencesFactory.create(androidModuleParam, provideContextProvider);
      // DoubleCheck.provider wraps the factory so that the underlying get() runs at most once for
      // this component, and its result is then returned on every later call.
      this.provideOctoPreferencesProvider = DoubleCheck.provider(AndroidModule_ProvideOctoPreferencesFactory.create(androidModuleParam, sharedPreferencesProvider));
      this.provideOctoPrintRepositoryProvider = OctoPrintModule_ProvideOctoPrintRepositoryFactory.create(octoPrintModuleParam);
      this.provideNotificationIdRepositoryProvider = DoubleCheck.provider(OctoPrintModule_ProvideNotificationIdRepositoryFactory.create(octoPrintModuleParam, provideOctoPrintRepositoryProvider, provideContextProvider));
      this.provideMediaFileRepositoryProvider = OctoPrintModule_ProvideMediaFileRepositoryFactory.create(octoPrintModuleParam);
      this.provideAndroidMediaFileHelperProvider = DoubleCheck.provider(OctoPrintModule_ProvideAndroidMediaFileHelperFactory.create(octoPrintModuleParam, provideMediaFileRepositoryProvider));
    }

    /**
     * Builds a fresh GetAppLanguageUseCase and fetches the base Context on every call, then passes
     * both to AndroidModule to derive the localized Context. Nothing is cached here between calls;
     * any reuse happens inside the module.
     */
    @Override
    public Context localizedContext() {
      return AndroidModule_ProvideLocalizedContextFactory.provideLocalizedContext(androidModule, UseCaseModule_GetAppLanguageUseCaseFactory.getAppLanguageUseCase(useCaseModule), AndroidModule_ProvideContextFactory.provideContext(androidModule));
    }

    @Override
    public Context context() {
      return AndroidModule_ProvideContextFactory.provideContext(androidModule);
    }

    @Override
    public Application app() {
      return AndroidModule_ProvideAppFactory.provideApp(androidModule);
    }

    /**
     * Calls the module with a freshly fetched Context on each call instead of using
     * sharedPreferencesProvider. Whether this returns the same object the scoped OctoPreferences
     * was built from is decided by AndroidModule.
     */
    @Override
    public SharedPreferences sharedPreferences() {
      return AndroidModule_SharedPreferencesFactory.sharedPreferences(androidModule, AndroidModule_ProvideContextFactory.provideContext(androidModule));
    }

    /**
     * Returns the component-wide instance. The first call anywhere triggers the SharedPreferences
     * lookup, and later calls never repeat it.
     */
    @Override
    public OctoPreferences octoPreferences() {
      return provideOctoPreferencesProvider.get();
    }

    /**
     * Resolved on every call from FileModule and the current Context. publicFileFactory() calls
     * this accessor as well, so both see whatever directory the module returns at that moment.
     */
    @Override
    public File publicFileDirectory() {
      return FileModule_ProvidePublicCacheDirFactory.providePublicCacheDir(fileModule, AndroidModule_ProvideContextFactory.provideContext(androidModule));
    }

    /**
     * From here through extrusionHistoryRepository, every accessor except notificationIdRepository
     * and androidMediaFileHelper passes the held module to a provide method on each call. Any
     * sharing of objects between calls comes from that module, not from this component.
     */
    @Override
    public SslKeyStoreHandler sslKeyStoreHandler() {
      return OctoPrintModule_ProvideSslKeyStoreHandlerFactory.provideSslKeyStoreHandler(octoPrintModule);
    }

    /**
     * Asks DataSourceModule on each call, with no Context or other dependency passed in.
     */
    @Override
    public LocalGcodeFileDataSource localGcodeFileDataSource() {
      return DataSourceModule_ProvideLocalGcodeFileDataSourceFactory.provideLocalGcodeFileDataSource(dataSourceModule);
    }

    @Override
    public OctoPrintInstanceInformationSerializer octoPrintInstanceInformationSerializer() {
      return DataSourceModule_ProvideOctoPrintInstanceInformationSerializedFactory.provideOctoPrintInstanceInformationSerialized(dataSourceModule);
    }

    /**
     * Calls the module directly rather than through provideOctoPrintRepositoryProvider. That
     * provider, which NotificationIdRepository was built with, wraps the same module method.
     */
    @Override
    public PrinterConfigurationRepository octoPrintRepository() {
      return OctoPrintModule_ProvideOctoPrintRepositoryFactory.provideOctoPrintRepository(octoPrintModule);
    }

    @Override
    public PrinterEngineProvider octoPrintProvider() {
      return OctoPrintModule_ProvideOctoPrintProviderFactory.provideOctoPrintProvider(octoPrintModule);
    }

    @Override
    public SerialCommunicationLogsRepository serialCommunicationLogsRepository() {
      return OctoPrintModule_ProvideSerialCommunicationLogsRepositoryFactory.provideSerialCommunicationLogsRepository(octoPrintModule);
    }

    @Override
    public GcodeFileRepository gcodeFileRepository() {
      return OctoPrintModule_ProvideGcodeFileRepositoryFactory.provideGcodeFileRepository(octoPrintModule);
    }

    @Override
    public PinnedMenuItemRepository pinnedMenuItemsRepository() {
      return OctoPrintModule_ProvidePinnedMenuItemRepositoryFactory.providePinnedMenuItemRepository(octoPrintModule);
    }

    @Override
    public GcodeHistoryRepository gcodeHistoryRepository() {
      return OctoPrintModule_ProvideGcodeHistoryRepositoryFactory.provideGcodeHistoryRepository(octoPrintModule);
    }

    @Override
    public ControlsPreferencesRepository widgetPreferencesRepository() {
      return OctoPrintModule_ProvideWidgetPreferencesRepositoryFactory.provideWidgetPreferencesRepository(octoPrintModule);
    }

    /**
     * Gives the resolver as a value on its own. openOctoPrintWebUseCase() calls the same module
     * method when it constructs that use case.
     */
    @Override
    public CachedDns localDnsResolver() {
      return OctoPrintModule_ProvideLocalDnsResolverFactory.provideLocalDnsResolver(octoPrintModule);
    }

    /**
     * The only repository accessor backed by DoubleCheck, so repeated calls return one instance
     * per component. That instance is built the first time from the printer-configuration
     * repository and the Context.
     */
    @Override
    public NotificationIdRepository notificationIdRepository() {
      return provideNotificationIdRepositoryProvider.get();
    }

    @Override
    public TemperatureDataRepository temperatureDataRepository() {
      return OctoPrintModule_ProvideTemperatureDataRepositoryFactory.provideTemperatureDataRepository(octoPrintModule);
    }

    @Override
    public TutorialsRepository tutorialsRepository() {
      return OctoPrintModule_ProvideTutorialsRepositoryFactory.provideTutorialsRepository(octoPrintModule);
    }

    /**
     * Scoped: the first call creates the helper from the MediaFileRepository provider. In
     * contrast, mediaFileRepository() below asks the module on every call.
     */
    @Override
    public AndroidMediaFileHelper androidMediaFileHelper() {
      return provideAndroidMediaFileHelperProvider.get();
    }

    @Override
    public MediaFileRepository mediaFileRepository() {
      return OctoPrintModule_ProvideMediaFileRepositoryFactory.provideMediaFileRepository(octoPrintModule);
    }

    @Override
    public TimelapseRepository timelapseRepository() {
      return OctoPrintModule_ProvideTimelapseRepositoryFactory.provideTimelapseRepository(octoPrintModule);
    }

    @Override
    public ExtrusionHistoryRepository extrusionHistoryRepository() {
      return OctoPrintModule_ProvideExtrusionHistoryRepositoryFactory.provideExtrusionHistoryRepository(octoPrintModule);
    }

    /**
     * Each use case accessor that names a UseCaseModule factory passes only the module itself. Its
     * dependencies are therefore resolved inside UseCaseModule and never reach this component's
     * scoped providers.
     */
    @Override
    public SetTargetTemperaturesUseCase setTargetTemperatureUseCase() {
      return UseCaseModule_SetTargetTemperaturesUseCaseFactory.setTargetTemperaturesUseCase(useCaseModule);
    }

    @Override
    public ApplyTemperaturePresetUseCase applyTemperaturePresetUseCase() {
      return UseCaseModule_ApplyTemperaturePresetUseCaseFactory.applyTemperaturePresetUseCase(useCaseModule);
    }

    @Override
    public SetTemperatureOffsetUseCase setTemperatureOffsetUseCase() {
      return UseCaseModule_SetTemperatureOffsetUseCaseFactory.setTemperatureOffsetUseCase(useCaseModule);
    }

    @Override
    public HomePrintHeadUseCase homePrintHeadUseCase() {
      return UseCaseModule_HomePrintHeadUseCaseFactory.homePrintHeadUseCase(useCaseModule);
    }

    @Override
    public JogPrintHeadUseCase jogPrintHeadUseCase() {
      return UseCaseModule_JogPrintHeadUseCaseFactory.jogPrintHeadUseCase(useCaseModule);
    }

    @Override
    public MovePrintHeadUseCase movePrintHeadUseCase() {
      return UseCaseModule_MovePrintHeadUseCaseFactory.movePrintHeadUseCase(useCaseModule);
    }

    @Override
    public ExecuteGcodeCommandUseCase executeGcodeCommandUseCase() {
      return UseCaseModule_ExecuteGcodeCommandUseCaseFactory.executeGcodeCommandUseCase(useCaseModule);
    }

    @Override
    public ExtrudeFilamentUseCase extrudeFilamentUseCase() {
      return UseCaseModule_ExtrudeFilamentUseCaseFactory.extrudeFilamentUseCase(useCaseModule);
    }

    @Override
    public LoadFilesUseCase loadFilesUseCase() {
      return UseCaseModule_LoadFilesUseCaseFactory.loadFilesUseCase(useCaseModule);
    }

    @Override
    public LoadFileReferencesUseCase loadFileReferenceUseCase() {
      return UseCaseModule_LoadFileReferencesUseCaseFactory.loadFileReferencesUseCase(useCaseModule);
    }

    @Override
    public StartPrintJobUseCase startPrintJobUseCase() {
      return UseCaseModule_StartPrintJobUseCaseFactory.startPrintJobUseCase(useCaseModule);
    }

    @Override
    public CancelPrintJobUseCase cancelPrintJobUseCase() {
      return UseCaseModule_CancelPrintJobUseCaseFactory.cancelPrintJobUseCase(useCaseModule);
    }

    @Override
    public TogglePausePrintJobUseCase togglePausePrintJobUseCase() {
      return UseCaseModule_TogglePausePrintJobUseCaseFactory.togglePausePrintJobUseCase(useCaseModule);
    }

    @Override
    public EmergencyStopUseCase emergencyStopUseCase() {
      return UseCaseModule_EmergencyStopUseCaseFactory.emergencyStopUseCase(useCaseModule);
    }

    /**
     * Constructed here rather than by a module. It receives a fresh active-URL use case from
     * UseCaseModule, the DNS resolver from OctoPrintModule and the Context, all fetched anew on
     * each call.
     */
    @Override
    public OpenOctoprintWebUseCase openOctoPrintWebUseCase() {
      return new OpenOctoprintWebUseCase(UseCaseModule_GetActiveHttpUrlUseCaseFactory.getActiveHttpUrlUseCase(useCaseModule), OctoPrintModule_ProvideLocalDnsResolverFactory.provideLocalDnsResolver(octoPrintModule), AndroidModule_ProvideContextFactory.provideContext(androidModule));
    }

    @Override
    public CreateBugReportUseCase createBugReportUseCase() {
      return UseCaseModule_CreateBugReportUseCaseFactory.createBugReportUseCase(useCaseModule);
    }

    @Override
    public UpdateInstanceCapabilitiesUseCase updateInstanceCapabilitiesUseCase() {
      return UseCaseModule_UpdateInstanceCapabilitiesUseCaseFactory.updateInstanceCapabilitiesUseCase(useCaseModule);
    }

    @Override
    public RegisterWithCompanionPluginUseCase registerWithCompanionUseCase() {
      return UseCaseModule_RegisterWithCompanionPluginUseCaseFactory.registerWithCompanionPluginUseCase(useCaseModule);
    }

    /**
     * Uses the same factory call that localizedContext() makes internally, so both resolve the app
     * language through the same UseCaseModule path.
     */
    @Override
    public GetAppLanguageUseCase getAppLanguageUseCase() {
      return UseCaseModule_GetAppLanguageUseCaseFactory.getAppLanguageUseCase(useCaseModule);
    }

    /**
     * Delegates to UseCaseModule. Any effect on localizedContext() depends on how that module and
     * the language use case share state, since this component caches neither.
     */
    @Override
    public SetAppLanguageUseCase setAppLanguageUseCase() {
      return UseCaseModule_SetAppLanguageUseCaseFactory.setAppLanguageUseCase(useCaseModule);
    }

    @Override
    public SetAlternativeWebUrlUseCase setAlternativeWebUrlUseCase() {
      return UseCaseModule_SetAlternativeWebUrlUseCaseFactory.setAlternativeWebUrlUseCase(useCaseModule);
    }

    @Override
    public GetPowerDevicesUseCase getPowerDevicesUseCase() {
      return UseCaseModule_GetPowerDevicesUseCaseFactory.getPowerDevicesUseCase(useCaseModule);
    }

    /**
     * Creates a new use case on each call, but always over the single scoped OctoPreferences. Its
     * reads therefore match what octoPreferences() returns, and if this is the first access, it
     * triggers the SharedPreferences lookup.
     */
    @Override
    public ApplyAppThemeUseCase applyAppThemeUseCase() {
      return new ApplyAppThemeUseCase(provideOctoPreferencesProvider.get());
    }

    @Override
    public ExecuteSystemCommandUseCase executeSystemCommandUseCase() {
      return UseCaseModule_ExecuteSystemCommandUseCaseFactory.executeSystemCommandUseCase(useCaseModule);
    }

    @Override
    public GetWebcamSettingsUseCase getWebcamSettingsUseCase() {
      return UseCaseModule_GetWebcamSettingsUseCaseFactory.getWebcamSettingsUseCase(useCaseModule);
    }

    /**
     * Constructed directly from the printer configuration repository and the engine provider, both
     * fetched from OctoPrintModule at call time. Two calls yield two use case objects.
     */
    @Override
    public CreateProgressAppWidgetDataUseCase createProgressAppWidgetDataUseCase() {
      return new CreateProgressAppWidgetDataUseCase(OctoPrintModule_ProvideOctoPrintRepositoryFactory.provideOctoPrintRepository(octoPrintModule), OctoPrintModule_ProvideOctoPrintProviderFactory.provideOctoPrintProvider(octoPrintModule));
    }

    @Override
    public GetMaterialsUseCase getMaterialsUseCase() {
      return UseCaseModule_GetMaterialsUseCaseFactory.getMaterialsUseCase(useCaseModule);
    }

    @Override
    public ActivateMaterialUseCase activateMaterialUseCase() {
      return UseCaseModule_ActivateMaterialUseCaseFactory.activateMaterialUseCase(useCaseModule);
    }

    @Override
    public CyclePsuUseCase cyclePsuUseCase() {
      return UseCaseModule_CyclePsuUseCaseFactory.cyclePsuUseCase(useCaseModule);
    }

    @Override
    public UpdateNgrokTunnelUseCase updateNgrokTunnelUseCase() {
      return UseCaseModule_UpdateNgrokTunnelUseCaseFactory.updateNgrokTunnelUseCase(useCaseModule);
    }

    @Override
    public HandleOctoEverywhereAppPortalSuccessUseCase handleOctoEverywhereAppPortalSuccessUseCase() {
      return UseCaseModule_HandleOctoEverywhereAppPortalSuccessUseCaseFactory.handleOctoEverywhereAppPortalSuccessUseCase(useCaseModule);
    }

    @Override
    public HandleObicoAppPortalSuccessUseCase handleObicoAppPortalSuccessUseCase() {
      return UseCaseModule_HandleObicoAppPortalSuccessUseCaseFactory.handleObicoAppPortalSuccessUseCase(useCaseModule);
    }

    @Override
    public ImportAppConfigUseCase importAppConfigUseCase() {
      return UseCaseModule_ImportAppConfigUseCaseFactory.importAppConfigUseCase(useCaseModule);
    }

    @Override
    public ExportAppConfigUseCase exportAppConfigUseCase() {
      return UseCaseModule_ExportAppConfigUseCaseFactory.exportAppConfigUseCase(useCaseModule);
    }

    @Override
    public UploadAppConfigTransferUseCase uploadAppConfigTransferUseCase() {
      return UseCaseModule_UploadAppConfigTransferUseCaseFactory.uploadAppConfigTransferUseCase(useCaseModule);
    }

    @Override
    public DownloadAppConfigTransferUseCase downloadAppConfigTransferUseCase() {
      return UseCaseModule_DownloadAppConfigTransferUseCaseFactory.downloadAppConfigTransferUseCase(useCaseModule);
    }

    /**
     * The discovery, API-access and network-stack test accessors that follow rely entirely on
     * UseCaseModule. Nothing from AndroidModule is passed to them here.
     */
    @Override
    public DiscoverOctoPrintUseCase discoverOctoPrintUseCase() {
      return UseCaseModule_DiscoverOctoPrintUseCaseFactory.discoverOctoPrintUseCase(useCaseModule);
    }

    @Override
    public RequestApiAccessUseCase requestApiAccessUseCase() {
      return UseCaseModule_RequestApiAccessUseCaseFactory.requestApiAccessUseCase(useCaseModule);
    }

    @Override
    public TestPrinterNetworkStackUseCase testPrinterNetworkStackUseCase() {
      return UseCaseModule_TestPrinterNetworkStackUseCaseFactory.testPrinterNetworkStackUseCase(useCaseModule);
    }

    @Override
    public TestWebcamNetworkStackUseCase testWebcamNetworkStackUseCase() {
      return UseCaseModule_TestWebcamNetworkStackUseCaseFactory.testWebcamNetworkStackUseCase(useCaseModule);
    }

    /**
     * The file operation use cases from here to createFolderUseCase come from UseCaseModule alone.
     * The sharing and gallery use cases further down, by contrast, depend on FileModule through
     * publicFileFactory().
     */
    @Override
    public DeleteFileUseCase deleteFileUseCase() {
      return UseCaseModule_DeleteFileUseCaseFactory.deleteFileUseCase(useCaseModule);
    }

    @Override
    public MoveFileUseCase moveFileUseCase() {
      return UseCaseModule_MoveFileUseCaseFactory.moveFileUseCase(useCaseModule);
    }

    @Override
    public CreateFolderUseCase createFolderUseCase() {
      return UseCaseModule_CreateFolderUseCaseFactory.createFolderUseCase(useCaseModule);
    }

    /**
     * Each call builds its own PublicFileFactory through publicFileFactory(), which in turn
     * resolves the public directory again.
     */
    @Override
    public ShareImageUseCase shareImageUseCase() {
      return new ShareImageUseCase(publicFileFactory());
    }

    /**
     * Chains three lookups on every call: the Context, then publicFileDirectory(), then
     * FileModule's factory method. ShareImageUseCase, AddMediaToGalleryUseCase and
     * ShareFileUseCase all go through here, so a change to the directory or factory logic reaches
     * all three.
     */
    @Override
    public FileModule.PublicFileFactory publicFileFactory() {
      return FileModule_ProvidePublicFileFactoryFactory.providePublicFileFactory(fileModule, AndroidModule_ProvideContextFactory.provideContext(androidModule), publicFileDirectory());
    }

    /**
     * The accessor name differs from its return type. It hands back whatever
     * GetRemoteServiceConnectUrlUseCase UseCaseModule provides, with no service-specific argument
     * passed from here.
     */
    @Override
    public GetRemoteServiceConnectUrlUseCase getConnectOctoEverywhereUrlUseCase() {
      return UseCaseModule_GetRemoteServiceConnectUrlUseCaseFactory.getRemoteServiceConnectUrlUseCase(useCaseModule);
    }

    @Override
    public SelectMmu2FilamentUseCase selectMmu2FilamentUseCase() {
      return UseCaseModule_SelectMmu2FilamentUseCaseFactory.selectMmu2FilamentUseCase(useCaseModule);
    }

    @Override
    public GetWebcamSnapshotUseCase getWebcamSnapshotUseCase() {
      return UseCaseModule_GetWebcamSnapshotUseCaseFactory.getWebcamSnapshotUseCase(useCaseModule);
    }

    @Override
    public HandleAutomaticLightEventUseCase handleAutomaticLightEventUseCase() {
      return UseCaseModule_HandleAutomaticLightEventUseCaseFactory.handleAutomaticLightEventUseCase(useCaseModule);
    }

    @Override
    public GetGcodeShortcutsUseCase getGcodeShortcutsUseCase() {
      return UseCaseModule_GetGcodeShortcutsUseCaseFactory.getGcodeShortcutsUseCase(useCaseModule);
    }

    @Override
    public GetExtrusionShortcutsUseCase getExtrusionShortcutsUseCase() {
      return UseCaseModule_GetExtrusionShortcutsUseCaseFactory.getExtrusionShortcutsUseCase(useCaseModule);
    }

    @Override
    public TunePrintUseCase tunePrintUseCase() {
      return UseCaseModule_TunePrintUseCaseFactory.tunePrintUseCase(useCaseModule);
    }

    /**
     * Delegates to UseCaseModule, like cancelObjectUseCase just below. The two are obtained
     * separately, so this component does not tie them to one shared object.
     */
    @Override
    public TriggerInitialCancelObjectMessageUseCase triggerInitialCancelObjectMessageUseCase() {
      return UseCaseModule_TriggerInitialCancelObjectMessageUseCaseFactory.triggerInitialCancelObjectMessageUseCase(useCaseModule);
    }

    @Override
    public CancelObjectUseCase cancelObjectUseCase() {
      return UseCaseModule_CancelObjectUseCaseFactory.cancelObjectUseCase(useCaseModule);
    }

    /**
     * The connection-related use cases here are obtained through UseCaseModule on every call. The
     * component holds no connection state of its own.
     */
    @Override
    public AutoConnectPrinterUseCase autoConnectPrinterUseCase() {
      return UseCaseModule_AutoConnectPrinterUseCaseFactory.autoConnectPrinterUseCase(useCaseModule);
    }

    @Override
    public GetPrinterConnectionUseCase getPrinterConnectionUseCase() {
      return UseCaseModule_GetPrinterConnectionUseCaseFactory.getPrinterConnectionUseCase(useCaseModule);
    }

    /**
     * Like shareImageUseCase(), this receives a PublicFileFactory built for this call alone, which
     * resolves the Context and public directory again.
     */
    @Override
    public AddMediaToGalleryUseCase addMediaToGalleryUseCase() {
      return new AddMediaToGalleryUseCase(publicFileFactory());
    }

    /**
     * Also gets a newly built PublicFileFactory per call, so the three file-sharing use cases
     * never share one factory instance through this component.
     */
    @Override
    public ShareFileUseCase shareFileUseCase() {
      return new ShareFileUseCase(publicFileFactory());
    }
  }
}
