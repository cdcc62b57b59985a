package com.calrolin.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun SupportDialog(onDismiss: () -> Unit) {
    SynapseDialogWindow(
        title = "Synapse — Support Us",
        onDismiss = onDismiss,
        state = rememberFittedDialogState(560.dp, 580.dp),
    ) {
        SupportWebContent()
    }
}
