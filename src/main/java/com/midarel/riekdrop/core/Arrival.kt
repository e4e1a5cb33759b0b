package com.midarel.riekdrop.core

/**
 * A finished transfer: the file's [meta] and where it landed. [location] may be null.
 */
data class Arrival<out T : Any>(val meta: FileMeta, val location: T?)
