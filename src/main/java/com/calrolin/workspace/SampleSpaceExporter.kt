package com.calrolin.workspace

/** Copies the bundled sample spaces out of the classpath into a real filesystem directory. */
object SampleSpaceExporter : BundledResourceExporter("sample-spaces")
