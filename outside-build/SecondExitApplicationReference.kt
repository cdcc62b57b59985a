/*
 * Wraps any receiver as a zero-argument function that exits the application; the receiver is cast
 * to ApplicationScope only when invoke runs.
 */
package com.calrolin

import androidx.compose.ui.window.ApplicationScope
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same bound exitApplication reference as [ExitApplicationReference]; the receiver must be an
 * ApplicationScope.
 */
internal class SecondExitApplicationReference(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, ApplicationScope::class.java, "exitApplication", "exitApplication()V", 0), Function0<Unit> {
    override fun invoke() {
        (this.receiver as ApplicationScope).exitApplication()
    }
}
