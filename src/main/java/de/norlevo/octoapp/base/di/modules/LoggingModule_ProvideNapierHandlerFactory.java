/*
 * Supplies NapierHandler from LoggingModule as a Dagger Factory. get calls the static
 * provideNapierHandler, which asks the module for a handler and uses checkNotNullFromProvides to
 * throw rather than inject null. Nothing is cached, so each call reaches the module.
 */
package de.norlevo.octoapp.base.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.norlevo.octoapp.base.logging.NapierHandler;

public final class LoggingModule_ProvideNapierHandlerFactory implements Factory<NapierHandler> {
  private final LoggingModule module;

  private LoggingModule_ProvideNapierHandlerFactory(LoggingModule module) {
    this.module = module;
  }

  @Override
  public NapierHandler get() {
    return provideNapierHandler(module);
  }

  public static LoggingModule_ProvideNapierHandlerFactory create(LoggingModule module) {
    return new LoggingModule_ProvideNapierHandlerFactory(module);
  }

  public static NapierHandler provideNapierHandler(LoggingModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideNapierHandler());
  }
}
