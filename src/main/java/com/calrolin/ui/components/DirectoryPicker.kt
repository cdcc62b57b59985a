package com.calrolin.ui.components

import java.io.File
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * shows the native folder chooser (a `JFileChooser`) for the user to pick
 * their spaces directory
 */
fun pickSpacesDirectory(currentDirectory: File? = null): File? {
    val chooser = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        dialogTitle = "Select your spaces directory"
        isAcceptAllFileFilterUsed = false
        if (currentDirectory != null) this.currentDirectory = currentDirectory
    }
    // Any answer other than approve, including cancel or closing the dialog, returns null.
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/** file picker for importing secrets from a `.env`; accepts any file, suggests `*.env` */
fun pickImportSecretsEnvFile(currentDirectory: File? = null): File? {
    val chooser = JFileChooser().apply {
        fileSelectionMode = JFileChooser.FILES_ONLY
        dialogTitle = "Import .env file"
        isAcceptAllFileFilterUsed = true
        // This is set after enabling accept-all, so both filters are listed with the .env one
        // preselected, and any file can still be chosen.
        fileFilter = FileNameExtensionFilter("Environment files (.env)", "env")
        if (currentDirectory != null) this.currentDirectory = currentDirectory
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/** destination folder chooser for `Export .env` */
fun pickExportSecretsEnvFileDirectory(currentDirectory: File? = null): File? {
    val chooser = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        dialogTitle = "Export .env — choose destination folder"
        isAcceptAllFileFilterUsed = false
        if (currentDirectory != null) this.currentDirectory = currentDirectory
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/** shows the native folder chooser for selecting the downloads root */
fun pickDownloadDirectory(currentDirectory: File? = null): File? {
    val chooser = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        dialogTitle = "Select your download folder"
        isAcceptAllFileFilterUsed = false
        if (currentDirectory != null) this.currentDirectory = currentDirectory
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/**
 * save-file dialog for writing a response body to disk. [suggestedFileName] is
 * prefilled into the name box. Confirms overwrite if the chosen file exists already
 */
fun pickSaveResponseFile(suggestedFileName: String, currentDirectory: File = File(System.getProperty("user.home"))): File? {
    val chooser = JFileChooser().apply {
        fileSelectionMode = JFileChooser.FILES_ONLY
        dialogTitle = "Save response body"
        isAcceptAllFileFilterUsed = true
        this.currentDirectory = currentDirectory
        // Prefills the name box with the suggestion placed inside the starting folder.
        selectedFile = File(currentDirectory, suggestedFileName)
    }
    while (true) {
        // Cancelling or closing the save dialog gives null; the loop repeats only when the user
        // declines to overwrite, reopening the same chooser.
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
        val file = chooser.selectedFile
        if (!file.exists()) return file
        // Answering No or closing this prompt gives something other than YES_OPTION, so the save
        // dialog comes back instead of returning.
        val overwrite = JOptionPane.showConfirmDialog(
            null,
            "${file.name} already exists. Overwrite?",
            "Confirm overwrite",
            JOptionPane.YES_NO_OPTION,
        )
        if (overwrite == JOptionPane.YES_OPTION) return file
    }
}

/** a single-file picker for choosing a file to upload */
fun pickAttachmentFile(currentDirectory: File? = null): File? {
    val chooser = JFileChooser().apply {
        fileSelectionMode = JFileChooser.FILES_ONLY
        dialogTitle = "Select file to upload"
        isAcceptAllFileFilterUsed = true
        if (currentDirectory != null) this.currentDirectory = currentDirectory
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

/**
 * native folder chooser for picking an AI assistant's skills folder. Hidden
 * folders are shown
 */
fun pickAiSkillsDirectory(currentDirectory: File? = null): File? {
    val chooser = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        dialogTitle = "Select your AI assistant's skills folder"
        isAcceptAllFileFilterUsed = false
        isFileHidingEnabled = false
        // A start path that is missing or not a directory is ignored, leaving the chooser at its
        // default folder.
        if (currentDirectory != null && currentDirectory.isDirectory) this.currentDirectory = currentDirectory
    }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}
