/*
 * Collects registration details from a form or from a Google account and hands them to
 * RegisterPresenter, which reports back through the RegisterContract.View methods implemented
 * here. onCreate must build the toolbar, presenter and Google client before the click listeners
 * use them. The form is checked for blank fields, a chosen gender and matching passwords before
 * doRegister runs. Google sign-in leaves through the sign-in intent and returns in
 * onActivityResult with a token, name and email. On success the presenter can close the screen
 * with RESULT_OK, which a caller that started it for a result can read.
 */
package id.pribeza.android.screen.authentication.register

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient

import id.pribeza.android.R
import id.pribeza.android.util.ViewUtils

import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity : AppCompatActivity(), RegisterContract.View, View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    // Marks the Google sign-in result in onActivityResult; results under other codes go only to
    // the superclass.
    private val RC_SIGN_IN = 1000

    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var googleSignInOptions: GoogleSignInOptions
    private lateinit var presenter: RegisterPresenter
    // Assigned by showProgress(true); showProgress(false) dismisses the dialog created most
    // recently.
    private lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        ViewUtils.setStatusBarColor(this, R.color.grey_300)

        setupToolbar()
        setupPresenter()
        setupGoogleSignIn()

        findViewById<Button>(R.id.buttonRegisterRegister).setOnClickListener(this)
        findViewById<Button>(R.id.buttonRegisterMasuk).setOnClickListener {
            // Sends the user to the sign-in flow configured in setupGoogleSignIn; the account
            // returns in onActivityResult under RC_SIGN_IN.
            startActivityForResult(googleSignInClient.signInIntent, RC_SIGN_IN)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)

            try {
                // Reading result from a failed task throws, and each !! below throws if the
                // account lacks a token, name or email; the catch only logs, so the presenter is
                // never called and the screen stays open with no message.
                val account = task.result

                val idToken = account!!.idToken!!
                val name = account.displayName!!
                val email = account.email!!

                presenter.doSignInWithGoogleAccount(idToken, name, email)

            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("LOGIN", e.message ?: e.toString())
            }

        }
    }

    // Finishes without setting a result, so a caller that started this screen for a result
    // receives RESULT_CANCELED.
    override fun onBackPressed() {
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun getContextFromView(): Context {
        return this
    }

    override fun hideRegisterView() {

        finish()
    }

    // The empty intent carries no extras; only the RESULT_OK code tells the caller that
    // registration succeeded.
    override fun hideRegisterViewWithSuccessResult() {

        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)

        finish()
    }

    override fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun showProgress(show: Boolean) {

        if (show) {
            // Indeterminate and not cancelable, so the user cannot dismiss it until
            // showProgress(false) runs.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_message), true, false)
        } else {
            progressDialog.dismiss()
        }
    }

    // Only the register button is routed here, because the Google button has its own listener. For
    // example, a full form with password abc and confirmation abd shows the mismatch message and
    // never reaches the presenter.
    override fun onClick(v: View?) {

        /**
         * Cek If Button Clicked
         */

        if (v!!.id == R.id.buttonRegisterRegister) {

            /**
             * Cek Form Apakah Telah Terisi Sepenuhnya
             */

            if (editTextRegisterEmail.text.toString().isEmpty() ||

                    editTextRegisterName.text.toString().isEmpty() ||

                    editTextRegisterPassword.text.toString().isEmpty() ||

                    editTextRegisterPasswordConfirmation.text.toString().isEmpty() ||

                    ((!radioButtonAkhwat.isChecked) && (!radioButtonIkhwan.isChecked))) {

                showMessage("Form belum terisi sepenuhnya")
            } else {

                /**
                 * Cek Kata Sandi Sama
                 */

                if (editTextRegisterPassword.text.toString() != editTextRegisterPasswordConfirmation.text.toString()) {

                    showMessage("Kata sandi tidak sesuai")
                } else {

                    /**
                     * Melakukan Pendaftaran
                     */

                    val gender = if (radioButtonIkhwan.isChecked) radioButtonIkhwan.text.toString() else radioButtonAkhwat.text.toString()

                    // Gender is the label of the checked radio button, and Ikhwan wins if both are
                    // checked; the fields are passed as typed, with no trimming or email format
                    // check.
                    presenter.doRegister(editTextRegisterName.text.toString(),
                            editTextRegisterEmail.text.toString(),
                            editTextRegisterPassword.text.toString(),
                            gender)
                }
            }
        }
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

        showMessage(getString(R.string.error_general))
    }

    fun setupGoogleSignIn() {

        googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build()

        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
    }

    private fun setupPresenter() {

        presenter = RegisterPresenter()
        // Subscribes this activity as the view, so presenter callbacks such as showProgress reach
        // it.
        presenter.subscribe(this)
    }

    private fun setupToolbar() {

        setSupportActionBar(toolBarRegister)

        supportActionBar!!.title = getString(R.string.register_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Tints the up arrow; the !! relies on setDisplayHomeAsUpEnabled above having supplied a
        // navigation icon.
        toolBarRegister.navigationIcon!!.setColorFilter(ContextCompat.getColor(this, R.color.grey_400), PorterDuff.Mode.SRC_ATOP)
    }
}
