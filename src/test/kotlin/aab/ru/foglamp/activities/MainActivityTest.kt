/*
 * Drives the whole app through MainActivity under Robolectric: every test agrees to the licence,
 * waits for the main screen's setup card and only then goes deeper. Helpers find nodes by visible
 * text read from string resources, so the tests follow whatever the resources hold rather than
 * fixed words. The settings test reaches a tab through the drawer, then compares the view model's
 * preference flow before and after a click. The engineering-menu test checks the toast and the
 * next activity Robolectric recorded. The permission rule is chained outside the compose rule, so
 * the grants happen before the activity launches.
 */
package aab.ru.foglamp.activities

import aab.ru.foglamp.R
import aab.ru.foglamp.viewmodels.ActionViewModel
import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The real App (Hilt graph) and MainActivity, on a head-unit sized screen so the whole drawer fits. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class MainActivityTest {
    /**
     * A getter, so every use fetches the current test's application rather than one captured when
     * the test object was built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Not a rule by itself; it runs only through the chain below, which places it inside the
     * permission grant.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    // Permissions are granted before the activity launches.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }).around(rule)

    private fun str(id: Int) = app.getString(id)
    private fun arr(id: Int) = app.resources.getStringArray(id)

    /**
     * Polls for up to 15 seconds until at least one node, clickable or not, shows the text, so
     * late-appearing text is still found.
     */
    private fun waitText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        waitText(text)
        // A text can sit on several nodes, such as a label and its button; only clickable ones are
        // kept and the first is clicked.
        rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    /** Agrees to the licence and waits for the main screen's initial-setup card. */
    private fun startToSetupCard() {
        click(str(R.string.agree))
        waitText(str(R.string.init_start))
    }

    /** Opens the drawer, its Settings item, then the given settings tab. */
    private fun openSettingsTab(tab: String) {
        startToSetupCard()
        rule.onNode(hasContentDescription(str(R.string.contentDescriptionMenu))).performClick()
        click(str(R.string.menu_settings))
        click(tab)
    }

    @Test
    fun startsAndShowsInitialSetupWithoutWiFi() {
        startToSetupCard()
        // Passes once no node shows the agree text any more, so the licence screen has really been
        // left.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(str(R.string.agree))).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun settingsOpensFromDrawerAndToggleIsSaved() {
        // Entry 0 of each tab's string array is its title; index 2 is the tab whose entry 1 is the
        // auto-control toggle clicked below.
        val tabs = listOf(R.array.settingscreen_item_foglamp, R.array.settingscreen_item_apk,
            R.array.settingscreen_item_apk_extra, R.array.settingscreen_item_expert_user,
            R.array.settingscreen_item_support).map { arr(it)[0] }
        openSettingsTab(tabs[2])
        tabs.forEach { waitText(it) }

        val prefs = ViewModelProvider(rule.activity)[ActionViewModel::class.java].userPreferences
        val before = runBlocking { prefs.first().autoControlFogLamp }
        click(arr(R.array.settingscreen_item_apk_extra)[1])
        // Preferences are saved asynchronously, so the first flow value is polled for up to 10
        // seconds until it differs from the value read before the click; the assert fails if it
        // never flipped.
        val deadline = System.currentTimeMillis() + 10_000
        while (runBlocking { prefs.first().autoControlFogLamp } == before && System.currentTimeMillis() < deadline) {
            rule.waitForIdle(); Thread.sleep(50)
        }
        assertEquals(!before, runBlocking { prefs.first().autoControlFogLamp })
    }

    @Test
    fun engineeringMenuChecksPassword() {
        openSettingsTab(arr(R.array.settingscreen_item_expert_user)[0])
        click(arr(R.array.settingscreen_item_expert_user)[1])
        // The password dialog is detected by any node that accepts text input; the first such node
        // is reused for both attempts.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        val field = rule.onAllNodes(hasSetTextAction()).onFirst()

        field.performTextReplacement("1234")
        click(str(R.string.ok))
        rule.waitForIdle()
        // A wrong password must show the error toast and start no activity.
        assertEquals(str(R.string.settingscreen_engineering_menu_error_password), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        // The dialog stays open after a wrong password; the right one opens the engineering menu.
        field.performTextReplacement("0000")
        click(str(R.string.ok))
        rule.waitForIdle()
        assertEquals("com.ecarx.engineeringmodel/.EngineeringModelMainActivity",
            shadowOf(app).nextStartedActivity?.component?.flattenToShortString())
        // No text field remains, so the dialog closed after the right password.
        assertTrue(rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
    }
}
