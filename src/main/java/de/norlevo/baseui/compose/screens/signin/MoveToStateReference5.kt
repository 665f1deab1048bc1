package de.norlevo.baseui.compose.screens.signin

import de.norlevo.octoapp.viewmodels.SignInViewModelCore
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Exposes a controller's moveToState as a Function1 taking a SignInViewModelCore.State.
 */
private class MoveToStateReference5 : FunctionReferenceImpl, Function1<SignInViewModelCore.State, Unit> {
  constructor(controller: Any) : super(
    1,
    controller,
    SignInController::class.java,
    "moveToState",
    "moveToState(Lde/norlevo/octoapp/viewmodels/SignInViewModelCore${'$'}State;)V",
    0,
  )

  /**
   * Throws ClassCastException when the receiver is not a SignInController.
   */
  override operator fun invoke(p1: SignInViewModelCore.State) = (receiver as SignInController).moveToState(p1)
}
