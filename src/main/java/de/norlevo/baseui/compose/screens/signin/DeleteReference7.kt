package de.norlevo.baseui.compose.screens.signin

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds SignInController.delete, which takes a config id string, to the given controller.
 */
private class DeleteReference7 : FunctionReferenceImpl, Function1<String, Unit> {
  constructor(controller: Any) : super(
    1,
    controller,
    SignInController::class.java,
    "delete",
    "delete(Ljava/lang/String;)V",
    0,
  )

  override operator fun invoke(p1: String) = (receiver as SignInController).delete(p1)
}
