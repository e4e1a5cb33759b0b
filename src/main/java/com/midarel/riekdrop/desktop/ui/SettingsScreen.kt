/*
 * Renders the desktop settings screen from AppState and sends the user's changes back to it. Each
 * settings value and system status is collected as Compose state at the top of SettingsScreen, so
 * any new value redraws the screen. The screen has four card sections and a footer note. Some
 * actions call setters on AppState or its settings directly: resetting the save folder, forgetting
 * a device, the two switches, and checking or opening the firewall. Renaming, choosing a folder
 * and going back are passed to the caller's callbacks instead. SettingsBadge gives every row's
 * badge the same size and shape, so each call only picks colours.
 */
package com.midarel.riekdrop.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.midarel.riekdrop.desktop.AppState
import com.midarel.riekdrop.desktop.DesktopKey
import com.midarel.riekdrop.desktop.FirewallState
import com.midarel.riekdrop.desktop.StartWithWindows
import com.midarel.riekdrop.ui.components.BeamCard
import com.midarel.riekdrop.ui.components.BeamSwitch
import com.midarel.riekdrop.ui.components.IconBadge
import com.midarel.riekdrop.ui.components.InkPill
import com.midarel.riekdrop.ui.components.ListRow
import com.midarel.riekdrop.ui.components.RowAction
import com.midarel.riekdrop.ui.components.RowDivider
import com.midarel.riekdrop.ui.components.ScreenHeader
import com.midarel.riekdrop.ui.components.SectionTitle
import com.midarel.riekdrop.ui.theme.BeamColors
import com.midarel.riekdrop.ui.theme.BeamDimens
import com.midarel.riekdrop.ui.theme.BeamShapes
import com.midarel.riekdrop.ui.theme.BeamType

/**
 * The only state this composable holds itself is the scroll position. Everything it shows comes
 * from the flows collected below, so a change made here appears only after the matching flow emits
 * a new value.
 */
@Composable
fun SettingsScreen(
    state: AppState,
    onBack: () -> Unit,
    onRename: () -> Unit,
    onChooseFolder: () -> Unit,
) {
    // Each collectAsState subscribes for as long as the screen is shown, and each emission
    // recomposes the rows that read it.
    val alias by state.settings.alias.collectAsState()
    val autoAccept by state.settings.autoAccept.collectAsState()
    // Maps a key fingerprint to a device name, as the (fp, name) destructuring in the Receiving
    // section shows.
    val trusted by state.settings.trusted.collectAsState()
    // A null value means no custom folder has been chosen. It decides which action shows, and the
    // path shown is read again from state.saveDir whenever it changes.
    val customDir by state.settings.saveDir.collectAsState()
    // These two come from AppState itself, not from settings, because they describe the system
    // rather than stored preferences.
    val startWithWindows by state.startWithWindows.collectAsState()
    val firewall by state.firewall.collectAsState()

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Settings", onBack = onBack)

        // Only this inner column scrolls, so the header above stays fixed. The padding comes after
        // verticalScroll, which puts the 28 dp bottom gap inside the scrolling content so it is
        // reached at the end.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = BeamDimens.screen)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Column {
                SectionTitle("This PC")
                BeamCard {
                    ListRow(
                        title = "Device name",
                        subtitle = alias,
                        badge = { SettingsBadge(Icons.Rounded.Edit, BeamColors.electric) },
                        onClick = onRename,
                    )
                    RowDivider(64.dp)
                    ListRow(
                        title = "Save to",
                        subtitle = remember(customDir) { state.saveDir.absolutePath },
                        badge = { SettingsBadge(Icons.Rounded.Folder, BeamColors.green) },
                        action = {
                            if (customDir != null) {
                                // Passing null clears the custom folder. Once the flow emits null,
                                // customDir flips and this action turns into "Change" on the next
                                // recomposition.
                                RowAction("Reset", {
                                    state.settings.setSaveDir(null)
                                })
                            } else {
                                RowAction("Change", onChooseFolder)
                            }
                        },
                        onClick = onChooseFolder,
                    )
                    // Only shown where starting with Windows is supported.
                    if (StartWithWindows.isAvailable()) {
                        // The divider sits inside the same check as its row, so the card never
                        // ends with a stray divider when the option is hidden.
                        RowDivider(64.dp)
                        // The switch shows the collected flow value. Calling setStartWithWindows
                        // moves it only once startWithWindows emits the new value.
                        ListRow(
                            title = "Start with Windows",
                            subtitle = "Receive files without opening Beam first",
                            badge = { SettingsBadge(Icons.Rounded.PowerSettingsNew, BeamColors.warm) },
                            action = {
                                BeamSwitch(
                                    checked = startWithWindows,
                                    onCheckedChange = state::setStartWithWindows,
                                )
                            },
                        )
                    }
                }
            }

            Column {
                SectionTitle("Receiving")
                BeamCard {
                    // With an empty map this placeholder row is shown instead, in muted colours
                    // and with no action, so the card is never empty.
                    if (trusted.isEmpty()) {
                        ListRow(
                            title = "No trusted devices",
                            subtitle = "Accept a transfer with \u201cAlways accept\u201d on and that device appears here.",
                            titleColor = BeamColors.inkMuted,
                            badge = { SettingsBadge(Icons.Rounded.Shield, BeamColors.surface, BeamColors.inkMuted) },
                        )
                    } else {
                        // Rows are sorted by device name, not by fingerprint. For example, {k1 →
                        // "Zed", k2 → "Ann"} shows Ann first, then Zed. sortedBy is stable, so
                        // equal names keep the map's own order. A divider goes before every row
                        // except the first, so n devices get n − 1 dividers.
                        trusted.entries.sortedBy { it.value }.forEachIndexed { i, (fp, name) ->
                            if (i > 0) RowDivider(64.dp)
                            ListRow(
                                title = name,
                                subtitle = "Receives without asking \u00b7 Key $fp",
                                badge = { SettingsBadge(Icons.Rounded.Shield, BeamColors.navy) },
                                action = {
                                    RowAction("Forget", {
                                        // Forgetting works by fingerprint. When the map emits
                                        // without it, the row disappears, and removing the last
                                        // device brings back the placeholder.
                                        state.settings.untrust(fp)
                                    }, BeamColors.danger)
                                },
                            )
                        }
                    }
                    // This divider is always drawn because the accept-all row always follows,
                    // whether the placeholder or the device list came before it.
                    RowDivider(64.dp)
                    // This switch is separate from the per-device list, and toggling it does not
                    // change the trusted entries.
                    ListRow(
                        title = "Accept from everyone",
                        subtitle = "Skips the prompt for any device on this network",
                        badge = { SettingsBadge(Icons.Rounded.Bolt, BeamColors.electric) },
                        action = {
                            BeamSwitch(
                                checked = autoAccept,
                                onCheckedChange = state.settings::setAutoAccept,
                            )
                        },
                    )
                }
            }

            Column {
                SectionTitle("Network")
                BeamCard {
                    ListRow(
                        title = "Windows Firewall",
                        subtitle = when (firewall) {
                            FirewallState.Open -> "Other devices can reach this PC"
                            FirewallState.Blocked -> "Blocking other devices from sending to this PC"
                            FirewallState.Checking -> "Checking\u2026"
                            FirewallState.NotApplicable -> "Checked once Beam is installed"
                        },
                        badge = {
                            SettingsBadge(
                                icon = Icons.Rounded.Router,
                                tint = when (firewall) {
                                    FirewallState.Open -> BeamColors.green
                                    FirewallState.Blocked -> BeamColors.danger
                                    else -> BeamColors.surface
                                },
                                // White on green and red, muted ink on the
                                // neutral surface.
                                glyph = if (firewall == FirewallState.Checking ||
                                    firewall == FirewallState.NotApplicable
                                ) {
                                    BeamColors.inkMuted
                                } else {
                                    Color.White
                                },
                            )
                        },
                        action = {
                            when (firewall) {
                                // An open firewall offers only a low-key re-check, while a blocked
                                // one gets the prominent pill that calls openFirewall.
                                FirewallState.Open -> RowAction("Check again", {
                                    state.checkFirewall()
                                }, BeamColors.inkMuted)
                                FirewallState.Blocked -> InkPill(
                                    label = "Allow",
                                    onClick = { state.openFirewall() },
                                    compact = true,
                                )
                                // Nothing to act on while checking or when not applicable.
                                FirewallState.Checking, FirewallState.NotApplicable -> Unit
                            }
                        },
                    )
                    RowDivider(64.dp)
                    // A display-only row with no click handler or action. It shows this machine's
                    // fingerprint next to the Key values listed for trusted devices.
                    ListRow(
                        title = "This PC\u2019s key",
                        subtitle = DesktopKey.fingerprint,
                        badge = { SettingsBadge(Icons.Rounded.QrCode2, BeamColors.navy) },
                    )
                }
            }

            Column {
                SectionTitle("About")
                BeamCard {
                    ListRow(
                        title = "Beam",
                        subtitle = "Beam it to whoever's near",
                        badge = { SettingsBadge(Icons.Rounded.Bolt, BeamColors.warm) },
                    )
                    RowDivider(64.dp)
                    contactSupportLambda()
                }
            }

            // The footer sits outside the cards, under the last section, so it scrolls with the
            // content.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // contentDescription is null because the text beside the icon carries the meaning
                // for screen readers.
                Icon(Icons.Rounded.Shield, contentDescription = null,
                    tint = BeamColors.inkMuted, modifier = Modifier.size(18.dp))
                Text("Files go straight from device to device over your network. Nothing touches a server.",
                    style = BeamType.caption, color = BeamColors.inkMuted)
            }
        }
    }
}

/** A small settings badge. The glyph colour is the caller's and defaults to white. */
@Composable
internal fun SettingsBadge(icon: ImageVector, tint: Color, glyph: Color = Color.White) {
    // Size and shape are fixed here, so every badge on the screen matches and callers choose only
    // the two colours.
    IconBadge(
        icon = icon,
        tint = tint,
        iconTint = glyph,
        size = BeamDimens.smallBadge,
        shape = BeamShapes.badge,
    )
}
