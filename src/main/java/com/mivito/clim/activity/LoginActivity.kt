/*
 * Signs a user in against a remote SignIn endpoint and then opens the news screen. onCreate wires
 * the views, builds a random key from a native character set, and skips to NewsActivity when a
 * login is already stored. It also reads the device id, asking for READ_PHONE_STATE first on
 * Android 6 and later. The login button sends a Volley POST whose parameter names come from native
 * methods, and the reply's flag and info pick a toast or a stored sign-in. genestring runs in
 * onCreate, so comkey is set before any click can reach uniq.
 */
package com.mivito.clim.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.mivito.clim.R
import com.mivito.clim.helper.AppUtils
import com.mivito.clim.helper.KeyPrefe
import com.mivito.clim.helper.LoginPrefe

import java.security.SecureRandom

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private var txt_register: TextView? = null
    private var btn_login: Button? = null
    private var ed_mob: EditText? = null
    private var ed_pass: EditText? = null

    /**
     * Created once in onCreate and shared by every request this screen sends.
     */
    internal lateinit var queue: RequestQueue
    /**
     * Assigned by genestring, both as a side effect and through its return value. uniq reads it
     * with !!, so it must be set before the first login attempt.
     */
    private var comkey: String? = null
    /**
     * Set from the "flag" and "info" fields of each SignIn reply before they are compared, so
     * neither is read before a reply arrives.
     */
    internal lateinit var flag: String
    internal lateinit var info: String
    private var mobile: String? = null
    private var pass: String? = null

    private var preflogin: LoginPrefe? = null
    private var prefkey: KeyPrefe? = null

    /**
     * Filled only inside uniq, with the characters of key() and comkey.
     */
    internal lateinit var data: CharArray
    internal lateinit var data1: CharArray




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_login)

        val toolbar: Toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)


        queue = Volley.newRequestQueue(this)
        prefkey = KeyPrefe(this)
        preflogin = LoginPrefe(this)
        ed_mob = findViewById(R.id.ed_mob) as EditText
        ed_pass = findViewById(R.id.ed_pass) as EditText
        btn_login = findViewById(R.id.btn_login) as Button
        txt_register = findViewById(R.id.txt_register)as TextView


        // This must come before any click handler can run, because uniq dereferences comkey.
        comkey = genestring()


        // finish() only schedules closing, so the permission and listener setup below still runs
        // in this case.
        if (preflogin!!.islogin()) {
            val intent = Intent(this, NewsActivity::class.java)
            startActivity(intent)
            finish()
        }

        // Below Android 6 the permission is granted at install time, so the id is read directly.
        // Otherwise the read waits for onRequestPermissionsResult with request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE),0)
            } else{
                getdeviceid()
            }
        } else{
            getdeviceid()
        }
        txt_register!!.setOnClickListener(object : View.OnClickListener {
            override  fun onClick(view: View) {
                val intent = Intent(this@LoginActivity, RegisterActivity::class.java)
                startActivity(intent)
                // Closing this screen means going back from registration does not return here.
                finish()
            }
        })

        btn_login!!.setOnClickListener(object : View.OnClickListener {
            override  fun onClick(view: View) {
                mobile = ed_mob!!.getText().toString()
                pass = ed_pass!!.getText().toString()
                // The offline case is caught here, so Login's own connectivity check only repeats
                // it.
                if (AppUtils.isConnAvailable(this@LoginActivity)) {
                    Login(mobile!!, pass!!)
                }else
                    Toast.makeText( this@LoginActivity, "No internet connection", Toast.LENGTH_SHORT).show();

            }
        })
    }

    companion object {

        /**
         * Lives in the companion, so one value is shared by every instance of this activity.
         */
        var AccessToken = ""

        // Loads the 'native-lib' library when the class is initialized.
        init {
            // Runs when the class is first loaded, before any external method below can be called.
            System.loadLibrary("native-lib")
        }
    }

    /**
     * Native methods. key and keycombine feed the unique key, and the others supply the POST
     * parameter names used in getParams.
     */
    external fun key(): String

    external fun keycombine(): String

    external fun SigninId(): String

    external fun SigninPw(): String

    external fun UsrImei(): String

    external fun MainString(): String

    external fun Alter(): String

    // Builds a random string of the same length from the characters of keycombine()
    private fun genestring():String  {

        var data = keycombine()
        val dst = StringBuilder()
        val random = SecureRandom()
        while (dst.length < data.length) {
            // nextFloat is in [0, 1), so the index stays in range. For a length of 8, 0.99 × 8 =
            // 7.92 truncates to 7. Characters may repeat, and an empty source gives an empty
            // result.
            val index = (random.nextFloat() * data.length).toInt()
            dst.append(data[index])
        }
        comkey = dst.toString()
        return comkey!!

    }

    override fun onDestroy() {
        // The dialog is dismissed before super.onDestroy, so a request still in flight cannot
        // leave it attached to a destroyed window.
        AppUtils.dismissProgressDialog()
        super.onDestroy()
    }

    private fun Login(mobile: String, pass: String) {
        if (AppUtils.isConnAvailable(this)) {

            // The unique key is built only once and then reused from KeyPrefe on later logins.
            if (prefkey!!.key_UNIQ.equals("", ignoreCase = true)) {
                uniq()
            }
            val postRequest: StringRequest = object : StringRequest(
                Request.Method.POST, AppUtils.appurl + "SignIn",
                 Response.Listener<String> { s ->

                    AppUtils.dismissProgressDialog()
                    try {
                        // load the json object from the server
                        val json = JSONObject(s)
                        flag = json.getString("flag")
                        info = json.getString("info")
                        // Referral and user id are saved whenever present, before the flag is
                        // checked, so a failed sign-in can still store them.
                        if (json.has("mUsrReferal")) {
                            preflogin!!.KEY_Referral = json.getString("mUsrReferal")
                        }
                        if (json.has("mUsr")) {
                            preflogin!!.KEY_UId = json.getString("mUsr")
                        }

                        // Each outcome is matched on flag plus a prefix of info. A reply that
                        // matches none of the four branches shows nothing and leaves the user on
                        // this screen.
                        if (flag.equals("0", ignoreCase = true) && info.startsWith("SignIn Succ")) {
                            Toast.makeText(
                                this@LoginActivity.applicationContext,
                                "Successfully login", Toast.LENGTH_LONG
                            ).show()

                            preflogin!!.setUserlogin(true)
                            preflogin!!.setKey_MOb(mobile)
                            // Stores whatever AppUtils.imei holds at reply time, which is empty if
                            // the permission was refused.
                            preflogin!!.setKey_IMEI(AppUtils.imei)

                            val intent = Intent(this@LoginActivity, NewsActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else if (flag.equals("1", ignoreCase = true) && info.startsWith("Please SignIn wi")) {
                            Toast.makeText(
                                this@LoginActivity.applicationContext,
                                "Please Login with registerd device", Toast.LENGTH_LONG
                            ).show()
                        } else if (flag.equals("1", ignoreCase = true) && info.startsWith("Not valid In")) {
                            Toast.makeText(this@LoginActivity.applicationContext,"You have Enter Wrong UserName And Password",Toast.LENGTH_LONG).show()

                        } else if (flag.equals("1", ignoreCase = true) && info.startsWith("Not valid mU")) {
                            Toast.makeText(
                                this@LoginActivity.applicationContext,
                                "Not valid user", Toast.LENGTH_LONG
                            ).show()

                        }
                    } catch (e: JSONException) {
                        // The exception is reported without a phone number until one has been
                        // stored by a successful login.
                        if (preflogin!!.key_MOb == "") {
                            AppUtils.GetException(this@LoginActivity, e, "SignIn")
                        } else {
                            AppUtils.GetException1(
                                this@LoginActivity,
                                e,
                                "SignIn",
                                preflogin!!.key_MOb
                            )
                        }
                    }
                },

                 object : Response.ErrorListener {
                    // when getting error
                    public override fun onErrorResponse(error: VolleyError) {
                        AppUtils.dismissProgressDialog()
                        Log.d("Error.Response", error.toString())
                        val errorString = error.toString()
                        // Only the unreachable-network text gets its own toast. Every other Volley
                        // error is passed to AppUtils as text.
                        if (errorString.contains("java.net.SocketException: Network is unreachable", ignoreCase = true)) {
                            Toast.makeText(this@LoginActivity, "Network is Unrechable", Toast.LENGTH_LONG).show()
                        }else
                            AppUtils.GetExceptiontext(
                                this@LoginActivity,
                                "Failure responce--" + errorString,
                                "Register",
                                "not get uid"
                            )
                    }
                }) {
                // Volley calls getParams when it builds the body. mobile and pass are the captured
                // arguments, but imei and key_UNIQ are read at that moment.
                override fun getParams(): Map<String, String> {


                    // Posting parameters to login url
                    val params = java.util.HashMap<String, String>()

                    params[SigninId()] = mobile
                    params[SigninPw()] = pass
                    params[UsrImei()] = AppUtils.imei

                    params[Alter()] = prefkey!!.key_UNIQ

                    return params
                }
            }
            queue.add(postRequest)

            // The dialog goes up after the request is queued. It is dismissed in the success
            // and error listeners and again in onDestroy, so it does not outlive the activity.
            AppUtils.progressDialog(this)
        }
    }


    /**
     * Posts the same parameters to the same endpoint as Login, but without building the unique key
     * first. Its replies are matched against registration messages.
     */
    private fun Login1(mobile: String, pass: String) {
        if (AppUtils.isConnAvailable(this)) {
            val postRequest: StringRequest = object : StringRequest(
                Request.Method.POST, AppUtils.appurl + "SignIn",
                Response.Listener<String> { s ->

                    AppUtils.dismissProgressDialog()
                    try {
                        // load the json object from the server
                        val json = JSONObject(s)
                        flag = json.getString("flag")
                        info = json.getString("info")

                        if (flag.equals("0", ignoreCase = true) && info.startsWith("You are Successfully r")) {
                            Toast.makeText(this@LoginActivity.applicationContext, "Succesfully register", Toast.LENGTH_LONG).show()

                            val intent = Intent(this@LoginActivity, NewsActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else if (flag.equals("1", ignoreCase = true) && info.startsWith("Please use new D"))
                            Toast.makeText(this@LoginActivity.applicationContext,
                                "Your Device is Already Registered", Toast.LENGTH_LONG)
                                .show()
                        else if (flag.equals("1", ignoreCase = true) && info.startsWith("Please enter new"))
                            Toast.makeText(this@LoginActivity.applicationContext,
                                "Mobile Number Already Registered", Toast.LENGTH_LONG)
                                .show()
                        else if (flag.equals("1", ignoreCase = true) && info.startsWith("Parent is not Av"))
                            Toast.makeText(this@LoginActivity.applicationContext,
                                "Invalid Referal Code.", Toast.LENGTH_LONG)
                                .show()



                    } catch (e: JSONException) {

                        // Unlike Login, a malformed reply here is only printed, and the dialog has
                        // already been dismissed.
                        e.printStackTrace()

                    }
                },
                Response.ErrorListener { error ->
                    AppUtils.dismissProgressDialog()
                    Log.d("Error.Response", error.toString())
                    val errorString = error.toString()
                    if (errorString.contains("java.net.SocketException: Network is unreachable", ignoreCase = true)) {
                        Toast.makeText(this@LoginActivity, "Network is Unrechable", Toast.LENGTH_LONG).show()
                    }else
                        AppUtils.GetExceptiontext(
                            this@LoginActivity,
                            "Failure responce--" + errorString,
                            "Register",
                            "not get uid"
                        )
                }) {
                override fun getParams(): Map<String, String> {


                    // Posting parameters to login url
                    val params = java.util.HashMap<String, String>()

                    params[SigninId()] = mobile
                    params[SigninPw()] = pass
                    params[UsrImei()] = AppUtils.imei

                    params[Alter()] = prefkey!!.key_UNIQ

                    return params
                }
            }
            queue.add(postRequest)
            // An initial timeout of 0 ms, and Volley's defaults of one retry and a backoff
            // multiplier of 1.
            postRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            AppUtils.progressDialog(this)
        }
    }

    /**
     * A field rather than a local, so every call to uniq appends to what earlier calls left.
     */
    private var result = ""

    // Interleaves the characters of key() with those of comkey and stores the result as the unique key
    private fun uniq() {
        data = key().toCharArray()
        data1 = comkey!!.toCharArray()

        // Worked example: key() "abc" and comkey "XY" give "aXbYc". Characters of comkey beyond
        // key()'s length are dropped.
        for (i in data.indices) {

            result += data[i]

            if (i < data1.size) {
                result += data1[i]
            }
        }
        // Saved to KeyPrefe, where Login checks it and getParams sends it under the Alter() name.
        prefkey!!.key_UNIQ = result

        if (prefkey!!.key_UNIQ.equals("", ignoreCase = true)) {

            uniq()

        }
    }


    /**
     * The permission is checked in onCreate on Android 6 and later before this runs, and
     * onRequestPermissionsResult calls it only after a grant.
     */
    @SuppressLint("MissingPermission")
    private fun getdeviceid() {
        val telephonyManager: TelephonyManager = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Without telephony the id is null, and from Android 10 reading it throws SecurityException;
        // either way the id stays empty.
        val deviceID: String? = try { telephonyManager.deviceId } catch (e: SecurityException) { null }
        // Kept in AppUtils so that getParams and the success branch read the same value.
        AppUtils.imei = deviceID ?: ""


    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // If the user refuses, the id is never read and AppUtils.imei keeps its previous value.
        if (requestCode == 0 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            getdeviceid()
    }


    @SuppressLint("NewApi")
    public override fun onBackPressed() {
        // Closes this activity and every one below it in the task, instead of returning to an
        // earlier screen.
        finishAffinity()
    }

}
