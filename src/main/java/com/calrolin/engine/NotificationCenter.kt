package com.calrolin.engine

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Thread-safe in-memory notification history, capped at [maxHistory] entries.
 *
 * Duplicate notifications are merged: the existing entry gets the new timestamp and a
 * higher count and moves to the front instead of another entry being added.
 */
class NotificationCenter(
  private val maxHistory: Int = MAX_HISTORY,
) {
  /**
   * Ids start at 1. Each notify call consumes one, even when the post merges into an existing
   * entry.
   */
  private val nextId = AtomicLong(1)
  private val _history = MutableStateFlow<List<AppNotification>>(emptyList())
  val history: StateFlow<List<AppNotification>> = _history.asStateFlow()

  /** Posts a new notification; blank details are dropped. */
  fun notify(
    severity: NotificationSeverity,
    title: String,
    message: String,
    details: String? = null,
    link: NotificationLink? = null,
  ): AppNotification =
    post(
      AppNotification(
        id = nextId.getAndIncrement(),
        severity = severity,
        title = title,
        message = message,
        details = details?.takeIf { it.isNotBlank() },
        link = link,
      ),
    )

  fun error(
    title: String,
    message: String,
    details: String? = null,
  ): AppNotification = notify(NotificationSeverity.ERROR, title, message, details)

  /** Maps [throwable] to an error notification. */
  fun error(
    throwable: Throwable,
    title: String? = null,
    context: String? = null,
  ): AppNotification = post(ErrorMapper.map(throwable, title, context), NotificationSeverity.ERROR)

  fun warning(
    title: String,
    message: String,
    details: String? = null,
    link: NotificationLink? = null,
  ): AppNotification = notify(NotificationSeverity.WARNING, title, message, details, link)

  fun info(
    title: String,
    message: String,
    details: String? = null,
  ): AppNotification = notify(NotificationSeverity.INFO, title, message, details)

  fun success(
    title: String,
    message: String,
    details: String? = null,
    link: NotificationLink? = null,
  ): AppNotification = notify(NotificationSeverity.SUCCESS, title, message, details, link)

  /**
   * This goes through notify, so blank details are dropped and a fresh id is assigned.
   */
  fun post(
    error: MappedError,
    severity: NotificationSeverity = NotificationSeverity.ERROR,
  ): AppNotification = notify(severity, error.title, error.message, error.details)

  fun post(notification: AppNotification): AppNotification {
    while (true) {
      val current = _history.value
      val duplicate = current.firstOrNull { it.isSameAs(notification) }
      val result =
        if (duplicate != null) {
          // The merged entry keeps the older entry's id, so the returned id can differ from the
          // one just taken from nextId. A repeat is news again, so it shows and counts as unseen.
          duplicate.copy(
            timestamp = notification.timestamp,
            count = duplicate.count + 1,
            dismissed = false,
            seen = false,
          )
        } else {
          notification
        }
      // The duplicate is removed before prepending so that each distinct notification appears only
      // once.
      val rest = if (duplicate == null) current else current - duplicate
      // Newest first. Entries past maxHistory fall off the end, so with the default cap a sixth
      // distinct post drops the oldest.
      val next = (listOf(result) + rest).take(maxHistory)
      // If another thread changed the history since it was read, the whole step is recomputed, so
      // this loop must stay free of side effects.
      if (_history.compareAndSet(current, next)) return result
    }
  }

  /** Marks a notification dismissed and seen; it stays in the history. */
  fun dismiss(id: Long) {
    while (true) {
      val current = _history.value
      val next =
        current.map { existing ->
          if (existing.id == id) existing.copy(dismissed = true, seen = true) else existing
        }
      if (_history.compareAndSet(current, next)) return
    }
  }

  /** Marks every notification dismissed and seen; the history is kept. */
  fun dismissAll() {
    while (true) {
      val current = _history.value
      val next = current.map { it.copy(dismissed = true, seen = true) }
      if (_history.compareAndSet(current, next)) return
    }
  }

  fun markSeen(id: Long) {
    while (true) {
      val current = _history.value
      val next =
        current.map { notification ->
          if (notification.id == id) notification.copy(seen = true) else notification
        }
      if (_history.compareAndSet(current, next)) return
    }
  }

  fun markAllSeen() {
    while (true) {
      val current = _history.value
      val next =
        current.map { notification ->
          if (notification.seen) notification else notification.copy(seen = true)
        }
      if (_history.compareAndSet(current, next)) return
    }
  }

  fun remove(id: Long) {
    while (true) {
      val current = _history.value
      val next = current.filterNot { it.id == id }
      if (_history.compareAndSet(current, next)) return
    }
  }

  fun clear() {
    // A plain assignment is enough because the new value does not depend on the old one.
    _history.value = emptyList()
  }

  /**
   * Only content is compared. Id, timestamp, count and the seen and dismissed flags are ignored.
   */
  private fun AppNotification.isSameAs(other: AppNotification): Boolean =
    severity == other.severity &&
      title == other.title &&
      message == other.message &&
      details == other.details &&
      link == other.link

  companion object {
    const val MAX_HISTORY = 5
  }
}
