/*
 * Holds one composable lambda, kept in an object, that shows a FileBadge for plain text.
 */
package com.midarel.riekdrop.ui.components

import androidx.compose.runtime.Composable

internal object RequestsLambdas {
    internal val textBadgeLambda: @Composable () -> Unit =
        {
            FileBadge(mime = "text/plain", isText = true)
        }
}
