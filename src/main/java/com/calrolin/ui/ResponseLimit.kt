package com.calrolin.ui

/** Supplies the limit value 4&nbsp;000&nbsp;000. */
val ResponseLimit: () -> Int = { 4_000_000 }
