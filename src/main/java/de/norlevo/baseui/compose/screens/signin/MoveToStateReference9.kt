package de.norlevo.baseui.compose.screens.signin

import de.norlevo.octoapp.viewmodels.SignInViewModelCore
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound moveToState callback; the controller given here becomes the receiver on every invoke.
 */
private class MoveToStateReference9 : FunctionReferenceImpl, Function1<SignInViewModelCore.State, Unit> {
  constructor(controller: Any) : super(
    1,
    controller,
    SignInController::class.java,
    "moveToState",
    "moveToState(Lde/norlevo/octoapp/viewmodels/SignInViewModelCore${'$'}State;)V",
    0,
  )

  /**
   * Fails with a ClassCastException unless the receiver is a SignInController.
   */
  override operator fun invoke(p1: SignInViewModelCore.State) = (receiver as SignInController).moveToState(p1)
}
