/*
 * Holds one lazily created BrowserPreview for the UI; stopBrowserPreview checks isInitialized
 * first, so exiting without a preview never creates one just to stop it.
 */
package com.calrolin.ui.components

import com.calrolin.engine.BrowserPreview

private val browserPreviewHolder = lazy { BrowserPreview() }

/** The one preview server the UI publishes response bytes to; created on the first preview. */
internal val browserPreview: BrowserPreview by browserPreviewHolder

/** Stops the shared preview server when the application exits, if it was ever created. */
fun stopBrowserPreview() {
    if (browserPreviewHolder.isInitialized()) browserPreview.stop()
}
