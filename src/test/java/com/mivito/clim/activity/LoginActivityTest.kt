/*
 * Robolectric tests of what LoginActivity does without the network: its layout, the
 * READ_PHONE_STATE request and how the device id reaches AppUtils.imei, the jump to NewsActivity
 * for a saved session, the register link, back, and dialog cleanup on destroy. AppUtils is a
 * singleton that outlives each test, so imei is reset before every test. Screens are counted by
 * draining the started intents.
 */
package com.mivito.clim.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.mivito.clim.R
import com.mivito.clim.helper.AppUtils
import com.mivito.clim.helper.LoginPrefe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Robolectric gives each test a fresh application, so preferences written in one test do not
     * reach the next.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        AppUtils.imei = ""
    }

    // The app's screens that the activity started; the permission request has no component.
    private fun screensStarted(activity: Activity): List<String> {
        // nextStartedActivity removes each intent it returns and gives null when none is left,
        // which ends the sequence; a later call sees only later starts.
        return generateSequence { shadowOf(activity).nextStartedActivity }.mapNotNull { it.component?.className }.toList()
    }

    @Test
    fun startShowsTheFormFullScreenUnderTheToolbar() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        assertNotNull(activity.supportActionBar)
        // The mask keeps only the fullscreen bit, so other window flags do not affect the check.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertNotNull(activity.findViewById<EditText>(R.id.ed_mob))
        assertNotNull(activity.findViewById<EditText>(R.id.ed_pass))
        assertEquals("Login", activity.findViewById<Button>(R.id.btn_login).text.toString())
        assertNotNull(activity.findViewById<TextView>(R.id.txt_register))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deviceIdIsReadOnceReadPhoneStateIsGranted() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setDeviceId("490154203237518")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // This records the request code and permissions that the activity passed to
        // requestPermissions; the test hands the same code back below.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(0, asked.requestCode)
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions.single())
        assertEquals("", AppUtils.imei)

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Granting alone reads nothing: with an empty results array, as Android sends when a
        // request is interrupted, imei stays "". Only a GRANTED entry makes the activity read the
        // id.
        activity.onRequestPermissionsResult(0, asked.requestedPermissions, IntArray(0))
        assertEquals("", AppUtils.imei)
        activity.onRequestPermissionsResult(0, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("490154203237518", AppUtils.imei)

        // Granted before the start, it is read at once.
        AppUtils.imei = ""
        // The grant made above still holds for new activities in this test, so onCreate reads the
        // id at once.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals("490154203237518", AppUtils.imei)

        // From Android 10 reading the id throws, and without telephony there is none: the start goes on without it.
        telephony.setReadPhoneStatePermission(false)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals("", AppUtils.imei)
        telephony.setReadPhoneStatePermission(true)
        // A null device id also leaves imei "" instead of failing the start.
        telephony.setDeviceId(null)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals("", AppUtils.imei)
    }

    @Test
    fun savedSessionGoesStraightToNews() {
        LoginPrefe(app).setUserlogin(true)

        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // Exactly one screen must start, and it must be NewsActivity; the login form's own
        // activity finishes.
        assertEquals(listOf(NewsActivity::class.java.name), screensStarted(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun registerLinkOpensRegister() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        activity.findViewById<TextView>(R.id.txt_register).performClick()

        assertEquals(listOf(RegisterActivity::class.java.name), screensStarted(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backLeavesTheApp() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        activity.onBackPressed()

        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeDismissesTheProgressDialog() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        AppUtils.progressDialog(controller.get())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // Driving the whole lifecycle down to destroy must also close the dialog that AppUtils
        // holds.
        controller.pause().stop().destroy()

        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
