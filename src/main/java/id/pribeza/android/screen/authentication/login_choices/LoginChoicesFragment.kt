/*
 * Shows a screen offering login or registration. Each button starts its activity for a result
 * under one request code. When either returns RESULT_OK, the hosting MainActivity replaces this
 * fragment with a ProfileFragment.
 */
package id.pribeza.android.screen.authentication.login_choices

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import id.pribeza.android.R
import id.pribeza.android.screen.authentication.login.LoginActivity
import id.pribeza.android.screen.authentication.register.RegisterActivity
import id.pribeza.android.screen.main.MainActivity
import id.pribeza.android.screen.profile.ProfileFragment
import id.pribeza.android.util.AppConstant

class LoginChoicesFragment : Fragment() {

    companion object {

        fun newInstance(): LoginChoicesFragment {
            return LoginChoicesFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_login_choices, container, false)
    }

    /**
     * Reads views through this.view, which holds the layout inflated by onCreateView once that has
     * returned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /**
         * Button Login
         */

        this.view!!.findViewById<Button>(R.id.buttonLoginChoicesLogin).setOnClickListener {
            // Uses the hosting activity as the context, so the fragment must still be attached
            // when the button is clicked.
            val intent = Intent(activity!!, LoginActivity::class.java)
            // Login and register share request code REQUEST_AUTHENTICATION, so onActivityResult
            // treats success from either screen the same way.
            startActivityForResult(intent, AppConstant.RequestCode.REQUEST_AUTHENTICATION)
        }

        /**
         * Button Register
         */

        this.view!!.findViewById<Button>(R.id.buttonLoginChoicesRegister).setOnClickListener {
            val intent = Intent(activity!!, RegisterActivity::class.java)
            startActivityForResult(intent, AppConstant.RequestCode.REQUEST_AUTHENTICATION)
        }
    }

    /**
     * Ignores other request codes and any result other than RESULT_OK, such as a cancelled login,
     * so this fragment stays on screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        /**
         * Request Code Authentication Success
         */

        if (requestCode == AppConstant.RequestCode.REQUEST_AUTHENTICATION) {
            if (resultCode == Activity.RESULT_OK) {
                // The cast assumes MainActivity hosts this fragment; any other host throws
                // ClassCastException here.
                val mainActivity = activity as MainActivity
                mainActivity.showFragment(ProfileFragment.newInstance())
            }
        }
    }
}
