/*
 * Lists notification severities; only INFO and SUCCESS are flagged to auto-dismiss.
 */
package com.calrolin.engine

enum class NotificationSeverity {
  ERROR,
  WARNING,
  INFO,
  SUCCESS,
  ;

  val autoDismisses: Boolean
    get() = this == INFO || this == SUCCESS
}
