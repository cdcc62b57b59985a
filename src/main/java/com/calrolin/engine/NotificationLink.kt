package com.calrolin.engine

/** A labelled link attached to a notification. */
data class NotificationLink(
  val label: String,
  val url: String,
)
