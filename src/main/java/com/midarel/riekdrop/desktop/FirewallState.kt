package com.midarel.riekdrop.desktop

/** What Windows Firewall does with incoming transfers to the installed exe. */
enum class FirewallState { Open, Blocked, Checking, NotApplicable }
