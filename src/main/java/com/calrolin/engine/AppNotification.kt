package com.calrolin.engine

/** A single in-app notification. */
data class AppNotification(
    val id: Long,
    val severity: NotificationSeverity,
    /** Short headline. */
    val title: String,
    /** One-line description shown next to the headline. */
    val message: String,
    /** Optional longer details text. */
    val details: String? = null,
    val link: NotificationLink? = null,
    val timestamp: Long = System.currentTimeMillis(),
    /** How many repeats of this notification were collapsed into this one. */
    val count: Int = 1,
    /** Whether the notification has been dismissed. */
    val dismissed: Boolean = false,
    /** Whether the user has seen this notification. */
    val seen: Boolean = false,
)
