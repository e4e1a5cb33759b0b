package com.midarel.riekdrop.core

import java.io.IOException

/** A protocol-level error. */
open class ProtocolException(message: String) : IOException(message)
