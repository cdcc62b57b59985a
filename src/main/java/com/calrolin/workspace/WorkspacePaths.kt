/*
 * Compile-time constant names of the workspace config file and three directories.
 */
package com.calrolin.workspace

object WorkspacePaths {
    const val WORKSPACE_CONFIG_FILE = "workspace.json"
    const val COLLECTIONS_DIR = "collections"
    const val SELECTORS_DIR = "selectors"
    const val SCRIPTS_DIR = "scripts"
}
