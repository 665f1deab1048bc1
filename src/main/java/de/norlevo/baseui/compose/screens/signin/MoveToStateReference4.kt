package de.norlevo.baseui.compose.screens.signin

import de.norlevo.octoapp.viewmodels.SignInViewModelCore
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps SignInController.moveToState of the given controller as a plain State-to-Unit function.
 */
private class MoveToStateReference4 : FunctionReferenceImpl, Function1<SignInViewModelCore.State, Unit> {
  constructor(controller: Any) : super(
    1,
    controller,
    SignInController::class.java,
    "moveToState",
    "moveToState(Lde/norlevo/octoapp/viewmodels/SignInViewModelCore${'$'}State;)V",
    0,
  )

  /**
   * Receiver must be a SignInController, otherwise this cast throws.
   */
  override operator fun invoke(p1: SignInViewModelCore.State) = (receiver as SignInController).moveToState(p1)
}
