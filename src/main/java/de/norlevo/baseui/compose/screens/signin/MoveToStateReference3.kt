package de.norlevo.baseui.compose.screens.signin

import de.norlevo.octoapp.viewmodels.SignInViewModelCore
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to SignInController.moveToState, usable wherever a one-argument State callback
 * is expected.
 */
private class MoveToStateReference3 : FunctionReferenceImpl, Function1<SignInViewModelCore.State, Unit> {
  constructor(controller: Any) : super(
    1,
    controller,
    SignInController::class.java,
    "moveToState",
    "moveToState(Lde/norlevo/octoapp/viewmodels/SignInViewModelCore${'$'}State;)V",
    0,
  )

  /**
   * The cast throws if the bound receiver is not a SignInController.
   */
  override operator fun invoke(p1: SignInViewModelCore.State) = (receiver as SignInController).moveToState(p1)
}
