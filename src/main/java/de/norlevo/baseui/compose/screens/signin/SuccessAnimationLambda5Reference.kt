package de.norlevo.baseui.compose.screens.signin

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

private class SuccessAnimationLambda5Reference : FunctionReferenceImpl,
    suspend () -> Unit {
  /**
   * Lets a plain Function0 stand in where a suspend () -> Unit is expected; the receiver must be a
   * Function0 or invoke throws.
   */
  constructor(p0: Any) : super(
    1,
    p0,
    Intrinsics.Kotlin::class.java,
    "suspendConversion0",
    "SuccessAnimation\$lambda\$5\$suspendConversion0(Lkotlin/jvm/functions/Function0;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
  )

  // Suspend conversion of the wrapped plain callback: just runs it
  override suspend operator fun invoke() {
    (receiver as Function0<*>).invoke()
  }
}
