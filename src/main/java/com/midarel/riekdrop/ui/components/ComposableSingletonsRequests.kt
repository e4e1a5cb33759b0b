package com.midarel.riekdrop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("unused")
internal object ComposableSingletonsRequests {
    internal val `lambda$1240445969` =
        composableLambdaInstance(
            key = 1240445969,
            tracked = false,
        ) @Composable {
            // The arguments are constants, so this shared instance always draws the plain-text
            // badge.
            FileBadge(mime = "text/plain", isText = true)
        }
}
