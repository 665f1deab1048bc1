/*
 * Supplies the Context returned by AndroidModule.provideLocalizedContext. On each get it resolves
 * a GetAppLanguageUseCase and a base Context from the two providers given to create, then passes
 * both to the module. The module's result is null-checked by checkNotNullFromProvides, which
 * throws on null.
 */
package de.norlevo.octoapp.base.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.norlevo.octoapp.base.usecase.GetAppLanguageUseCase;

public final class AndroidModule_ProvideLocalizedContextFactory implements Factory<Context> {
  private final AndroidModule module;

  private final Provider<GetAppLanguageUseCase> appLanguageUseCaseProvider;

  private final Provider<Context> contextProvider;

  private AndroidModule_ProvideLocalizedContextFactory(AndroidModule module,
      Provider<GetAppLanguageUseCase> appLanguageUseCaseProvider, Provider<Context> contextProvider) {
    this.module = module;
    this.appLanguageUseCaseProvider = appLanguageUseCaseProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public Context get() {
    // Both providers are resolved on every call, so no localized context is cached here; any reuse
    // comes from how the providers or the module behave.
    return provideLocalizedContext(module, appLanguageUseCaseProvider.get(), contextProvider.get());
  }

  public static AndroidModule_ProvideLocalizedContextFactory create(AndroidModule module,
      Provider<GetAppLanguageUseCase> appLanguageUseCaseProvider, Provider<Context> contextProvider) {
    return new AndroidModule_ProvideLocalizedContextFactory(module, appLanguageUseCaseProvider, contextProvider);
  }

  public static Context provideLocalizedContext(AndroidModule instance, GetAppLanguageUseCase appLanguageUseCase,
      Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideLocalizedContext(appLanguageUseCase, context));
  }
}
