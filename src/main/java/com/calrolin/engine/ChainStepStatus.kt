/*
 * States of one chain step; any Failed step fails ChainProgress.
 */
package com.calrolin.engine

enum class ChainStepStatus { Pending, Running, Done, Failed, Skipped }
