/*
 * Shows a login screen with email and password login, Google sign-in and a route to registration,
 * and hands the login work to LoginPresenter. onCreate sets up the toolbar, subscribes the
 * presenter with this activity as its view and builds the Google sign-in client before any click
 * listener is attached, because those lateinit fields are read on click. The Google flow leaves
 * through startActivityForResult and comes back in onActivityResult, which passes the account's id
 * token, name and email to the presenter. The presenter answers through showProgress, showMessage
 * and hideLoginView, and hideLoginView closes the screen with RESULT_OK.
 */
package id.pribeza.android.screen.authentication.login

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
import android.widget.Toast

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient

import id.pribeza.android.R
import id.pribeza.android.screen.authentication.register.RegisterActivity
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.ViewUtils

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity(), LoginContract.View, View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    private lateinit var presenter: LoginPresenter

    // This is assigned only by showProgress(true), so showProgress(false) relies on an earlier
    // call with true.
    private lateinit var progressDialogLoading: ProgressDialog

    private lateinit var googleSignInClient: GoogleSignInClient

    private lateinit var googleSignInOptions: GoogleSignInOptions

    // Request code matched in onActivityResult. The register screen is started with
    // REQUEST_AUTHENTICATION, which onActivityResult does not check.
    private val RC_SIGN_IN: Int = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        ViewUtils.setStatusBarColor(this, R.color.grey_300)

        setupToolbar()
        setupPresenter()
        setupGoogleSignIn()

        buttonLoginLogin.setOnClickListener(this)
        buttonLoginSignInWithGoogle.setOnClickListener(this)
        buttonRegister.setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reading task.result throws when sign-in failed or was cancelled, and a null token, name
        // or email also throws at its !!. The catch below handles every one of these cases by only
        // logging.
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.result
                presenter.doLoginWithGoogleAccount(account.idToken!!, account.displayName!!, account.email!!)

            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.d("LOGIN", ex.message)
            }
        }
    }

    // Closes without setting a result, so a caller that used startActivityForResult receives the
    // default RESULT_CANCELED.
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

    override fun hideLoginView() {
        // RESULT_OK tells the starting screen that a session was stored, since the presenter calls
        // this only after SessionUtils.login succeeds.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun showProgress(show: Boolean) {
        if (show) {
            // The dialog is indeterminate and not cancelable, so it stays on screen until
            // showProgress(false) dismisses it. Each call with true replaces the stored reference.
            progressDialogLoading = ProgressDialog.show(this, "", getString(R.string.loading_message), true, false)
        } else {
            progressDialogLoading.dismiss()
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.buttonLoginLogin -> {
                // The button works in two steps: the first tap reveals the form, relabels the
                // button and hides the Google button. A later tap checks that both fields are
                // non-empty before it submits. For example, a blank password on the second tap
                // only shows a toast.
                if (linearLayoutLoginForm.visibility == View.VISIBLE) {
                    if (editTextLoginEmail.text.toString().isEmpty() || editTextLoginPassword.text.toString().isEmpty()) {
                        showMessage(getString(R.string.error_email_or_password_is_empty))
                    } else {
                        presenter.doLogin(editTextLoginEmail.text.toString(), editTextLoginPassword.text.toString())
                    }
                } else {
                    linearLayoutLoginForm.visibility = View.VISIBLE
                    buttonLoginLogin.text = getString(R.string.button_login)
                    buttonLoginSignInWithGoogle.visibility = View.GONE
                }
            }

            R.id.buttonLoginSignInWithGoogle -> {
                // The account comes back through onActivityResult under the same RC_SIGN_IN code.
                startActivityForResult(googleSignInClient.signInIntent, RC_SIGN_IN)
            }

            R.id.buttonRegister -> {
                startActivityForResult(Intent(this, RegisterActivity::class.java), AppConstant.RequestCode.REQUEST_AUTHENTICATION)
            }
        }
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Any failed Google API connection gets the same generic error toast.
        showMessage(getString(R.string.error_general))
    }

    private fun setupGoogleSignIn() {
        // Asking for profile and email fills displayName and email, and requestIdToken fills
        // idToken. onActivityResult reads all three with !!.
        googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build()
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
    }

    private fun setupPresenter() {
        // subscribe reads the general error string through this activity's context, so the
        // presenter can only be subscribed once the activity exists.
        presenter = LoginPresenter()
        presenter.subscribe(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolBarLogin)
        supportActionBar!!.title = getString(R.string.login_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The navigation icon exists only after setDisplayHomeAsUpEnabled(true), so the tint must
        // come after that call or navigationIcon!! fails.
        toolBarLogin.navigationIcon!!.setColorFilter(ContextCompat.getColor(this, R.color.grey_400), PorterDuff.Mode.SRC_ATOP)
    }
}
