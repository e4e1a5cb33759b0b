/*
 * Supplies the settings screen's icon badges and its support section as top-level composable
 * values. Each badge value passes a fixed icon and colour to SettingsBadge. The support block is
 * meant for a ColumnScope receiver and stacks three ListRow entries with 64 dp inset dividers. The
 * first row hands an address and a title string to Platform.mail. The second opens a web page
 * through java.awt.Desktop. The third shows the version through versionValueLambda.
 */
package com.midarel.riekdrop.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.LaptopWindows
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.midarel.riekdrop.desktop.Platform
import com.midarel.riekdrop.ui.components.ListRow
import com.midarel.riekdrop.ui.components.RowDivider
import com.midarel.riekdrop.ui.components.ValueText
import com.midarel.riekdrop.ui.theme.BeamColors
import java.awt.Desktop
import java.net.URI

/**
 * Coloured badges pass only an icon and a tint.
 */
internal val settingsLaptopLambda: @Composable () -> Unit = {
    SettingsBadge(Icons.Rounded.LaptopWindows, BeamColors.accent)
}

internal val settingsFolderLambda: @Composable () -> Unit = {
    SettingsBadge(Icons.Rounded.Folder, BeamColors.blue)
}

internal val settingsPowerLambda: @Composable () -> Unit = {
    SettingsBadge(Icons.Rounded.PowerSettingsNew, BeamColors.green)
}

/**
 * Surface-coloured variant: the third argument adds a muted icon tint. settingsLockMutedLambda
 * passes the same three arguments.
 */
internal val settingsLockSurfaceLambda: @Composable () -> Unit = {
    SettingsBadge(Icons.Rounded.Lock, BeamColors.surface, BeamColors.inkMuted)
}

internal val settingsLockGreenLambda: @Composable () -> Unit = {
    SettingsBadge(Icons.Rounded.Lock, BeamColors.green)
}

internal val settingsGroupsLambda: @Composable () -> Unit = {
    SettingsBadge(Icons.Rounded.Groups, BeamColors.yellow)
}

internal val settingsKeyLambda: @Composable () -> Unit = {
    SettingsBadge(Icons.Rounded.Key, BeamColors.accent)
}

internal val settingsMailLambda: @Composable () -> Unit = {
    SettingsBadge(Icons.Rounded.Mail, BeamColors.accent)
}

internal val settingsShieldLambda: @Composable () -> Unit = {
    SettingsBadge(Icons.Rounded.Shield, BeamColors.blue)
}

internal val settingsLockMutedLambda: @Composable () -> Unit = {
    SettingsBadge(Icons.Rounded.Lock, BeamColors.surface, BeamColors.inkMuted)
}

/**
 * Rows take their badges by reference to the values above. Only the Version row passes an action
 * slot instead of an onClick.
 */
internal val contactSupportLambda: @Composable ColumnScope.() -> Unit = {
    ListRow(
        title = "Contact support",
        subtitle = "support@vendor.example",
        badge = settingsMailLambda,
        onClick = { Platform.mail("support@vendor.example", "Beam for Windows") },
    )
    RowDivider(insetStart = 64.dp)
    ListRow(title = "Privacy policy", badge = settingsShieldLambda, onClick = {
        // A failure to open the browser is swallowed.
        runCatching { Desktop.getDesktop().browse(URI("https://vendor.example/beam/privacy-policy")) }
    })
    RowDivider(insetStart = 64.dp)
    ListRow(
        title = "Version",
        subtitle = "Protocol v2 — both devices must match",
        badge = settingsLockMutedLambda,
        action = versionValueLambda,
    )
}

/**
 * Shows Platform.version as the trailing value of the Version row. It is declared after
 * contactSupportLambda, which still works because the reference is read only when that lambda
 * runs.
 */
internal val versionValueLambda: @Composable () -> Unit = {
    ValueText(Platform.version)
}
