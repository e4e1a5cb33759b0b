/*
 * Serializable file metadata; Decision.Accept picks files by this id.
 */
package com.midarel.riekdrop.core

import kotlinx.serialization.Serializable

@Serializable
data class FileMeta(
    val id: String,
    val name: String,
    val size: Long,
    val mime: String,
)
