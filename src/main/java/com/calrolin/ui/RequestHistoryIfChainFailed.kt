package com.calrolin.ui

import com.calrolin.engine.ChainProgress

/** When a chain has failed and its executing request is the selected one, shows the global history. */
fun AppState.requestHistoryIfChainFailed(chainProgress: ChainProgress?, executionOwnerRequestId: String?) {
    // Null progress or null failed both count as not failed.
    if (chainProgress?.failed != true) return
    // Two nulls compare equal, so this check passes.
    if (executionOwnerRequestId != selectedRequest?.id) return
    requestGlobalHistory()
}
