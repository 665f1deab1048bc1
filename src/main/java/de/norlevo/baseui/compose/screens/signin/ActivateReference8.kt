package de.norlevo.baseui.compose.screens.signin

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds SignInController.activate to the given controller so it can serve as a
 * PrinterConfigurationV3 callback.
 */
private class ActivateReference8 : FunctionReferenceImpl, Function1<PrinterConfigurationV3, Unit> {
  constructor(controller: Any) : super(
    1,
    controller,
    SignInController::class.java,
    "activate",
    "activate(Lde/norlevo/octoapp/base/data/models/PrinterConfigurationV3;)V",
    0,
  )

  /**
   * The receiver must be a SignInController, otherwise the cast throws.
   */
  override operator fun invoke(p1: PrinterConfigurationV3) =
      (receiver as SignInController).activate(p1)
}
