package com.calrolin.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween

/** Motion tokens — short, with a light ease-out. */
object AppMotion {
    /** A smooth "ease out", like cubic-bezier(.2,0,.1,1). */
    val easing = CubicBezierEasing(0.20f, 0f, 0.10f, 1f)

    /** Durations (ms). */
    const val HOVER_MS = 130
    const val SELECT_MS = 220

    /**
     * Generic in T, so one spec can animate a Float, Dp, Color or any other animatable value,
     * always with the shared easing.
     */
    fun <T> hover(): TweenSpec<T> = tween(durationMillis = HOVER_MS, easing = easing)
    fun <T> select(): TweenSpec<T> = tween(durationMillis = SELECT_MS, easing = easing)
}
