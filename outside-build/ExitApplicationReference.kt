/*
 * Wraps an ApplicationScope as a no-argument function that exits the application when called.
 */
package com.calrolin

import androidx.compose.ui.window.ApplicationScope
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ApplicationScope.exitApplication
internal class ExitApplicationReference(
    receiver: Any?
) : FunctionReferenceImpl(0, receiver, ApplicationScope::class.java, "exitApplication", "exitApplication()V", 0), Function0<Unit> {
    /**
     * A receiver that is not an ApplicationScope throws ClassCastException here.
     */
    override fun invoke() {
        (this.receiver as ApplicationScope).exitApplication()
    }
}
