package com.midarel.riekdrop.desktop

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * Classifies the Windows Defender Firewall verdict for the installed executable and can request to
 * open it (triggers the elevation prompt). Queries via PowerShell so it yields the Allow/Block of the
 * rules for this program path.
 */
object Firewall {

    fun check(): FirewallState {
        val exe = Platform.installedExe ?: return FirewallState.NotApplicable
        if (!Platform.isWindows) return FirewallState.NotApplicable
        // Collect this exe's enabled INBOUND rules; Block wins over Allow (explicit block beats allow).
        val script = """
            ${'$'}r = Get-NetFirewallApplicationFilter -Program '${psQuoted(exe)}' -ErrorAction SilentlyContinue |
                Get-NetFirewallRule -ErrorAction SilentlyContinue |
                Where-Object { ${'$'}_.Direction -eq 'Inbound' -and ${'$'}_.Enabled -eq 'True' } |
                Select-Object @{n='action';e={[int]${'$'}_.Action}}, @{n='profile';e={[int]${'$'}_.Profile}}
            @(${'$'}r) | ConvertTo-Json -Compress
        """.trimIndent()
        // With no PowerShell output there is no evidence of an allow rule, so the verdict is
        // Blocked.
        val out = powershell(script) ?: return FirewallState.Blocked
        val rules = parseRules(out)
        if (rules.any { it.first == 4 }) return FirewallState.Blocked // NetSecurityAction.Block
        // Allowed only if the allow rules cover ALL profiles (Domain+Private+Public = 7) or ANY.
        val allowProfiles = rules.filter { it.first == 2 }.fold(0) { acc, p -> if (p.second == 0) 7 else acc or p.second }
        return if ((allowProfiles and 7) == 7) FirewallState.Open else FirewallState.Blocked
    }

    /** Add/refresh an inbound allow rule for the installed exe; the netsh calls run elevated (one UAC
     *  prompt). Returns whether the verdict is now Open. Call after a user action, not on a hot path. */
    fun open(): Boolean {
        val exe = Platform.installedExe ?: return false
        if (!Platform.isWindows) return false
        // Every existing rule for this program is deleted first, including block rules, which
        // check() lets win over allows.
        val cmds = listOf(
            "netsh advfirewall firewall delete rule name=all program=\"$exe\"",
            "netsh advfirewall firewall add rule name=\"Beam\" dir=in action=allow program=\"$exe\" enable=yes profile=any",
        ).joinToString(" & ")
        // Run the netsh pair elevated and WAIT for it, so the re-check after it returns sees the
        // committed rule. A failed call maps to null in powershell().
        val script = "Start-Process -FilePath cmd.exe -ArgumentList '/c ${psQuoted(cmds)}' -Verb RunAs -WindowStyle Hidden -Wait"
        // Open only if the elevated call returned output and a fresh check() confirms the new
        // rule.
        return powershell(script) != null && check() == FirewallState.Open
    }

    private fun parseRules(json: String): List<Pair<Int, Int>> = runCatching {
        // Blank output becomes an empty array. A single rule can come back as a bare object, so it
        // is wrapped. Unparseable text gives no rules and therefore Blocked.
        val text = json.trim().ifEmpty { "[]" }
        val el = Json.parseToJsonElement(text)
        val arr = (el as? JsonArray) ?: JsonArray(listOf(el))
        arr.filterIsInstance<JsonObject>().map {
            (it["action"]?.jsonPrimitive?.int ?: 0) to (it["profile"]?.jsonPrimitive?.int ?: 0)
        }
    }.getOrDefault(emptyList())
}
