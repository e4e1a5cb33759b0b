/*
 * Drives the desktop Compose screens headlessly through runComposeUiTest. Each test builds a real
 * AppState or IncomingRequest, renders one screen inside BeamTheme, checks its visible text,
 * clicks nodes and asserts that the settings values follow those clicks. TuiData.reset runs before
 * and after each test, so saved state from one test does not leak into the next. The home test
 * also starts the app's network side and always stops it in a finally block.
 */
package com.midarel.riekdrop.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.*
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.platform.ResourceFont
import com.midarel.riekdrop.core.DeviceInfo
import com.midarel.riekdrop.core.FileMeta
import com.midarel.riekdrop.core.IncomingRequest
import com.midarel.riekdrop.desktop.ui.HomeScreen
import com.midarel.riekdrop.desktop.ui.SettingsScreen
import com.midarel.riekdrop.ui.components.IncomingRequestBody
import com.midarel.riekdrop.ui.theme.BeamTheme
import com.midarel.riekdrop.ui.theme.Jakarta
import kotlin.test.*
import org.junit.After
import org.junit.Before
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class ScreensTest {
    @Before fun setUp() = TuiData.reset()
    @After fun tearDown() = TuiData.reset()

    /**
     * useUnmergedTree lets a text be found on its own even when it sits inside a node whose
     * semantics are merged, such as a clickable row. Setting sub switches to substring matching
     * for labels that carry more text.
     */
    private fun ComposeUiTest.text(s: String, sub: Boolean = false) = onNodeWithText(s, substring = sub, useUnmergedTree = true)

    @Test
    fun homeShowsStatusQueueAndGuideThatHidesAndComesBack() = runComposeUiTest {
        val state = AppState()
        val alias = state.settings.alias.value
        state.add(listOf(TuiData.file("holiday.jpg")))
        state.setText("meet at noon\nsecond line")
        setContent { BeamTheme { HomeScreen(state, dragging = false, onChoose = {}, onSettings = {}, onCopy = {}) } }

        // A missing font file does not fail composition (Compose falls back silently), so look for each.
        val fonts = (Jakarta as FontListFontFamily).fonts.map { (it as ResourceFont).name }
        (fonts + "beam.png" + "tray.png").forEach { assertNotNull(javaClass.classLoader.getResource(it), it) }

        // Before start() is called the status line reads "starting…". After start it must change
        // to "visible on this network", as checked at the end of the test.
        text("$alias · starting…").assertExists()
        text("holiday.jpg").assertExists()
        text("meet at noon").assertExists()
        text("Open Beam on your phone").assertExists()

        // performScrollTo is needed because the Hide button can sit below the visible area.
        // Clicking it sets showGuide to false, which removes the guide from the screen.
        onNodeWithContentDescription("Hide").performScrollTo().performClick()
        text("How it works").assertDoesNotExist()
        assertFalse(state.settings.showGuide.value)
        // The "How it works" icon stays on screen after the guide is hidden, and clicking it turns
        // showGuide back to true.
        onNodeWithContentDescription("How it works").performClick()
        text("Open Beam on your phone").assertExists()
        assertTrue(state.settings.showGuide.value)

        state.start()
        try {
            // The 15-second limit leaves time for network startup. waitUntilExactlyOneExists fails
            // if the text shows up zero times or more than once.
            waitUntilExactlyOneExists(hasText("$alias · visible on this network"), 15_000)
        } finally {
            state.stop()
        }
    }

    @Test
    fun settingsShowNameKeyAboutAndChangeTrustFolderAndAcceptFromEveryone() = runComposeUiTest {
        val state = AppState()
        state.settings.setAlias("Desk 7")
        state.settings.trust(DeviceInfo("p1", "Pixel", "android", 47474), "AAAA BBBB CCCC DDDD")
        setContent { BeamTheme { SettingsScreen(state, onBack = {}, onRename = {}, onChooseFolder = {}) } }
        // With no save folder set, the screen shows the downloads folder. Setting a folder
        // afterwards checks that the screen recomposes with the new path.
        text(Platform.downloadsDir.absolutePath).assertExists()
        state.settings.setSaveDir(TuiData.scratch.path)

        text("Desk 7").assertExists()
        text(DesktopKey.fingerprint).assertExists()
        listOf("Contact support", "Privacy policy", "Version", Platform.version).forEach { text(it).assertExists() }
        text(TuiData.scratch.path).assertExists()

        text("Key AAAA BBBB CCCC DDDD", sub = true).assertExists()
        text("Forget").performClick()
        text("No trusted devices").assertExists()
        assertEquals(emptyMap(), state.settings.trusted.value)

        // Reset sets saveDir back to null, so the button reads Change again and the downloads path
        // returns.
        text("Reset").performScrollTo().performClick()
        assertNull(state.settings.saveDir.value)
        text("Change").assertExists()
        text(Platform.downloadsDir.absolutePath).assertExists()

        text("Accept from everyone").assertExists()
        // onNode fails unless exactly one node matches, so the accept-from-everyone switch must be
        // the only toggleable node on screen.
        onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(state.settings.autoAccept.value)
    }

    @Test
    fun requestShowsSenderFilesKeyWarningAndAcceptsAlways() = runComposeUiTest {
        val request = IncomingRequest(
            sender = DeviceInfo("p1", "Anna's phone", "android", 47474),
            host = "127.0.0.1",
            files = listOf(FileMeta("1", "trip.mp4", 2048, "video/mp4"), FileMeta("2", "notes.pdf", 10, "application/pdf")),
            text = null,
            fingerprint = "1A2B 3C4D 5E6F 7A8B",
            identityChanged = true,
            resumable = emptyMap(),
        )
        // This stays null until onAccept runs. Turning on the toggle before pressing Accept makes
        // the callback receive true.
        var accepted: Boolean? = null
        setContent { BeamTheme { Column { IncomingRequestBody(request, onAccept = { accepted = it }, onReject = {}) } } }

        // The "2 files" text comes from the two FileMeta entries in the request.
        listOf("Anna's phone", "wants to send you 2 files", "trip.mp4", "notes.pdf", "Key 1A2B 3C4D 5E6F 7A8B")
            .forEach { text(it).assertExists() }
        text("key changed", sub = true).assertExists()
        onNode(isToggleable()).performClick()
        text("Accept").performClick()
        assertEquals(true, accepted)
    }
}
