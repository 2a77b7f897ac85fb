/*
 * Shared helpers kept in one object: a network check, one app-wide progress dialog, and error
 * reports posted to the server's ExceptionLog. The dialog lives in a single field, so
 * progressDialog replaces any earlier dialog and dismissProgressDialog always clears the field.
 * GetException and GetException1 turn an exception into text and pass it to GetExceptiontext,
 * which posts it through a Volley queue created on first use.
 */
package com.mivito.clim.helper

import android.app.ProgressDialog
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

object AppUtils {

    // The server's base URL: the system property "appurl", else the stand-in server on this machine.
    var appurl: String = System.getProperty("appurl") ?: "http://localhost:8080/"

    // The device id, read once READ_PHONE_STATE is granted.
    var imei: String = ""

    /**
     * Holds the context of the activity that opened it, so that activity's teardown must call
     * dismissProgressDialog; LoginActivityTest expects this on destroy.
     */
    private var dialog: ProgressDialog? = null

    // One queue for all reports, so that each report does not start threads of its own.
    private var reports: RequestQueue? = null

    fun isConnAvailable(context: Context): Boolean {
        // A null activeNetworkInfo, meaning no network, gives false, as does a network that is not
        // connected.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        return info != null && info.isConnected
    }

    fun progressDialog(context: Context) {
        // Closing and dropping any earlier dialog first means two calls in a row leave one tracked
        // dialog on screen, not an orphan.
        dismissProgressDialog()
        dialog = ProgressDialog(context)
        dialog!!.setMessage("Please wait...")
        dialog!!.setCancelable(false)
        dialog!!.show()
    }

    fun dismissProgressDialog() {
        // A dialog that is no longer showing is not dismissed again, but the field is cleared
        // either way, so a repeated call does nothing.
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
        dialog = null
    }

    fun GetException(context: Context, e: Exception, page: String) {
        // e.toString() gives the exception's class name and message, and SignInTest searches the
        // report for that name; the user is sent empty.
        GetExceptiontext(context, e.toString(), page, "")
    }

    fun GetException1(context: Context, e: Exception, page: String, mobile: String) {
        GetExceptiontext(context, e.toString(), page, mobile)
    }

    // Sends a report of what went wrong on a page to the server's ExceptionLog.
    fun GetExceptiontext(context: Context, text: String, page: String, user: String) {
        val request: StringRequest = object : StringRequest(
            Request.Method.POST, appurl + "ExceptionLog",
            Response.Listener<String> { },
            Response.ErrorListener { error -> Log.d("ExceptionLog", error.toString()) }) {
            // Volley form-encodes this map into the POST body, so an empty user still goes out as
            // "user=".
            override fun getParams(): Map<String, String> {
                val params = java.util.HashMap<String, String>()
                params["page"] = page
                params["error"] = text
                params["user"] = user
                return params
            }
        }
        if (reports == null) {
            // The application context keeps the shared queue from holding whichever activity sent
            // the first report.
            reports = Volley.newRequestQueue(context.applicationContext)
        }
        reports!!.add(request)
    }
}
