package org.melnoro

import android.content.Intent
import android.content.pm.PackageManager
import android.text.InputType
import android.view.WindowManager
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodSubtype
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.melnoro.settings.SettingsActivity
import org.melnoro.ui.CipherState
import org.melnoro.ui.CipherUiState
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun reset() { CipherUiState.state = CipherState() }

    @Test fun manifestDeclaresTheInputMethodWithItsSubtypesAndRNamesThePackagedResources() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val service = context.packageManager.queryIntentServices(Intent("android.view.InputMethod"), PackageManager.GET_META_DATA).single()
        val info = InputMethodInfo(context, service)
        assertEquals(CipherIme::class.java.name, info.serviceName)
        assertEquals(SettingsActivity::class.java.name, info.settingsActivity)
        assertEquals(listOf(R.string.subtype_english, R.string.subtype_russian, R.string.subtype_dvorak),
            (0 until info.subtypeCount).map { info.getSubtypeAt(it).nameResId })
        val res = context.resources
        assertEquals("MelnoRo", res.getString(R.string.app_name))
        assertEquals(listOf("ic_launcher", "method", "Theme.MelnoRo"),
            listOf(R.mipmap.ic_launcher, R.xml.method, R.style.Theme_MelnoRo).map { res.getResourceEntryName(it) })
    }

    @Test fun arrowExpandsAndCollapsesThePanel() {
        Host()
        rule.onNodeWithText("Type message to encrypt...").assertDoesNotExist()
        rule.tap("Toggle")
        rule.onNodeWithText("Type message to encrypt...").assertExists()
        rule.tap("Toggle")
        rule.onNodeWithText("Type message to encrypt...").assertDoesNotExist()
    }

    @Test fun collapsedKeysTypeIntoTheHostFieldAndExpandedIntoTheComposeAreaAtItsCursor() {
        val host = Host()
        rule.typeKeys("⇧Hi ")
        rule.tap("?123")
        rule.typeKeys("2")
        assertEquals("Hi 2", host.field.text.toString())
        rule.tap("Toggle")
        rule.tap("ABC")
        rule.typeKeys("a")
        // A tap in the frame before the new text's layout arrives must not leave later taps dead.
        rule.mainClock.autoAdvance = false
        rule.tap("b")
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("ab").performTouchInput { click(centerRight) }
        rule.mainClock.autoAdvance = true
        rule.onNodeWithText("ab").performTouchInput { click(centerLeft) }
        rule.typeKeys("c")
        assertEquals("cab", CipherUiState.state.composeText)
        assertEquals("Hi 2", host.field.text.toString())
    }

    @Test fun shiftTypesOneCapitalAndLongPressLocksCaps() {
        val host = Host()
        rule.typeKeys("⇧Aa")
        rule.hold("⇧")
        rule.typeKeys("BC⇧d")
        assertEquals("AaBCd", host.field.text.toString())
    }

    @Test fun pageKeysSwitchPagesAndNumberFieldsOpenTheNumberPad() {
        val phone = Host(InputType.TYPE_CLASS_PHONE)
        rule.onAllNodesWithText("q").assertCountEquals(0)
        rule.hold("0")
        assertEquals("+", phone.field.text.toString())
        phone.ime.getSystemService(WindowManager::class.java)!!.removeView(phone.view)
        val host = Host()
        rule.tap("?123")
        rule.typeKeys("@")
        rule.tap("=\\<")
        rule.typeKeys("€")
        rule.tap("ABC")
        rule.typeKeys("q")
        rule.hold("?123")
        rule.onAllNodesWithText("q").assertCountEquals(0)
        assertEquals("@€q", host.field.text.toString())
    }

    @Test fun longPressTypesTheKeysSecondCharacter() {
        val host = Host()
        rule.hold("q")
        rule.hold("e")
        assertEquals("13", host.field.text.toString())
    }

    @Test fun backspaceDeletesOneOnTapAndRepeatsWhileHeld() {
        val host = Host()
        host.field.setText("abcdefghijklmnopqrstuvwxyz")
        host.field.setSelection(26)
        rule.tap("⌫")
        assertEquals(25, host.field.text.length)
        rule.hold("⌫", 1500)
        val left = host.field.text.length
        assert(left < 20) { "held backspace left $left" }
        rule.waitForIdle()
        assertEquals(left, host.field.text.length)
    }

    @Test fun russianSubtypeShowsAndTypesCyrillic() {
        val host = Host()
        // The framework hands a subtype change to the service through its InputMethod interface.
        (host.ime.onCreateInputMethodInterface() as InputMethod).changeInputMethodSubtype(InputMethodSubtype.InputMethodSubtypeBuilder()
            .setSubtypeNameResId(R.string.subtype_russian).setSubtypeLocale("ru_RU").build())
        rule.typeKeys("привет")
        assertEquals("привет", host.field.text.toString())
        rule.hold(" ")
        rule.onNodeWithText("y").assertExists()
    }
}
