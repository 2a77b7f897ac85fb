/*
 * Drives LoginActivity's sign-in form against a local SignInServer started before each test. Each
 * setup points AppUtils.appurl at the server's port, grants READ_PHONE_STATE and sets a fixed
 * device id. Volley answers off the main thread, so each test clicks login and then polls with
 * waitFor until a toast, a started screen or a report appears. breakSignIn sends requests to a
 * handler that answers with HTML, which reaches the failure paths. Assertions read the saved
 * preferences, the started intents and the server's printed lines.
 */
package com.mivito.clim.activity

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.EditText

import com.mivito.clim.R
import com.mivito.clim.helper.AppUtils
import com.mivito.clim.helper.KeyPrefe
import com.mivito.clim.helper.LoginPrefe
import com.sun.net.httpserver.HttpServer

import java.net.URLDecoder
import java.nio.file.Paths
import java.util.Collections

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import server.SignInServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, and the port actually used is read back from
        // server.address.
        server = SignInServer.start(0, Paths.get("stubs/users.csv"))
        AppUtils.appurl = "http://localhost:" + server.address.port + "/"
        // printed is static and outlives each test, so it is cleared here; otherwise the count in
        // the first test would include earlier sign-ins.
        SignInServer.printed.clear()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setDeviceId("356938035643809")
    }

    @After
    fun stopServer() {
        // stop(0) closes at once without waiting for open exchanges; each test binds a new server.
        server.stop(0)
    }

    private fun signIn(activity: LoginActivity, mobile: String, pass: String) {
        activity.findViewById<EditText>(R.id.ed_mob).setText(mobile)
        activity.findViewById<EditText>(R.id.ed_pass).setText(pass)
        activity.findViewById<Button>(R.id.btn_login).performClick()
    }

    private fun start(): LoginActivity {
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    // Volley answers on its own threads and delivers to the main looper.
    private fun waitFor(done: () -> Boolean) {
        // After the deadline the final assertTrue fails the test instead of waiting forever.
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            // idle runs the tasks that Volley posted to the main looper, and the sleep gives its
            // network threads time to answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    // SignIn under /broken/ answers [status] with a page that is not JSON; the reports sent there are kept.
    private fun breakSignIn(status: Int): List<String> {
        val reports = Collections.synchronizedList(ArrayList<String>())
        // A context ending in "/broken/" matches every path under that prefix, so both SignIn and
        // ExceptionLog land here once appurl is extended. Bodies are URL-decoded, so reports can
        // be searched as plain text.
        server.createContext("/broken/") { exchange ->
            val body = URLDecoder.decode(String(exchange.requestBody.readBytes()), "UTF-8")
            if (exchange.requestURI.path.endsWith("/ExceptionLog")) reports.add(body)
            val page = "<html>Service Unavailable</html>".toByteArray()
            exchange.sendResponseHeaders(status, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        AppUtils.appurl += "broken/"
        return reports
    }

    @Test
    fun registeredUserSignsInWithTheKeyBuiltOnce() {
        // The failed sign-in already builds and stores the key, and the later successful one must
        // send that same key.
        signIn(start(), "9000000001", "wrong")
        waitFor { ShadowToast.getTextOfLatestToast() == "You have Enter Wrong UserName And Password" }
        val key = KeyPrefe(app).key_UNIQ

        val activity = start()
        signIn(activity, "9000000001", "secret1")
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(NewsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("Successfully login", ShadowToast.getTextOfLatestToast())
        val prefs = LoginPrefe(app)
        assertTrue(prefs.islogin())
        assertEquals("9000000001", prefs.key_MOb)
        // KEY_IMEI has no getter in LoginPrefe, so it is read raw; mode 0 is MODE_PRIVATE.
        assertEquals("356938035643809", app.getSharedPreferences("LoginPrefe", 0).getString("KEY_IMEI", ""))
        assertEquals("U1001", prefs.KEY_UId)
        assertEquals("REF1001", prefs.KEY_Referral)
        // key() interleaved with characters drawn from keycombine(), sent unchanged by both sign-ins
        assertEquals(activity.key(), key.filterIndexed { i, _ -> i % 2 == 0 })
        assertTrue(key.filterIndexed { i, _ -> i % 2 == 1 }.all { it in activity.keycombine() })
        assertEquals(key, KeyPrefe(app).key_UNIQ)
        // Both sign-ins were printed with the same key, which shows the second one reused the
        // stored key instead of building a new one.
        assertEquals(2, SignInServer.printed.count { it.contains("with key $key:") })
    }

    @Test
    fun refusalsShowTheirToastsAndKeepNoSession() {
        val activity = start()
        // Each refusal shows its own toast. Waiting for each toast before the next click stops one
        // answer's toast from being mistaken for another's.
        signIn(activity, "9000000009", "secret1")
        waitFor { ShadowToast.getTextOfLatestToast() == "Not valid user" }
        signIn(activity, "9000000001", "wrong")
        waitFor { ShadowToast.getTextOfLatestToast() == "You have Enter Wrong UserName And Password" }
        signIn(activity, "9000000002", "secret2")
        waitFor { ShadowToast.getTextOfLatestToast() == "Please Login with registerd device" }

        assertFalse(LoginPrefe(app).islogin())
        assertEquals("", LoginPrefe(app).KEY_UId)
        // No screen was started after any refusal.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun replyThatIsNotJsonIsReportedWithTheStoredMobile() {
        val reports = breakSignIn(200)
        val activity = start()
        signIn(activity, "9000000001", "secret1")
        waitFor { reports.size == 1 }
        assertTrue(reports[0], reports[0].contains("page=SignIn") && reports[0].contains("JSONException"))
        // The report's user is empty even though a mobile was typed, because the report takes the
        // mobile that was stored, not the one entered.
        assertTrue(reports[0], reports[0].contains("user=&"))

        // Once a mobile is stored, the same failure carries it, which checks where the report's
        // user comes from.
        LoginPrefe(app).setKey_MOb("9000000001")
        signIn(activity, "9000000001", "secret1")
        waitFor { reports.size == 2 }
        assertTrue(reports[1], reports[1].contains("user=9000000001&"))
        assertFalse(LoginPrefe(app).islogin())
    }

    @Test
    fun failedRequestDismissesTheDialogAndIsReported() {
        val reports = breakSignIn(500)
        signIn(start(), "9000000001", "secret1")
        // The dialog is up right after the click, before any answer arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        waitFor { reports.size == 1 }
        // A 500 status reaches Volley's error listener as a ServerError, whose text the app
        // reports before it closes the dialog.
        assertTrue(reports[0], reports[0].contains("Failure responce--com.android.volley.ServerError"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun noConnectionSendsNothing() {
        // With no active network, isConnAvailable gives false, so the toast shows at once, and no
        // dialog or request follows.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

        signIn(start(), "9000000001", "secret1")

        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
    }
}
