package com.calrolin.ui.components

/**
 * state of a download: [Idle], [Working] while in progress, and [Done] or
 * [Failed] once finished
 */
internal enum class DownloadStatus { Idle, Working, Done, Failed }
