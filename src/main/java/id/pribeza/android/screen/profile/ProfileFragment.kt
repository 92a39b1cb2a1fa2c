/*
 * Shows the logged-in user's name, email and gender, and lets the user log out. onViewCreated
 * creates a ProfilePresenter, subscribes this view to it and asks it to load the profile. The
 * profile comes back through showProfileData, and onDetach unsubscribes the presenter. Logout
 * clears the session and has MainActivity put the login choices screen in place of this one.
 */
package id.pribeza.android.screen.profile

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import id.pribeza.android.R
import id.pribeza.android.data.UserModel
import id.pribeza.android.screen.authentication.login_choices.LoginChoicesFragment
import id.pribeza.android.screen.main.MainActivity
import id.pribeza.android.util.SessionUtils

import kotlinx.android.synthetic.main.fragment_profile.*

/**
 * Shown by MainActivity only while a user is logged in.
 */
class ProfileFragment : Fragment(), ProfileContract.View {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = ProfilePresenter()
        // Subscribing first gives the presenter this view before the load starts.
        presenter.subscribe(this)
        presenter.loadProfile()

        // After logout the Profile tab offers login and register again.
        buttonProfileLogout.setOnClickListener {
            // The session is cleared while this fragment is still attached, since
            // getContextFromView needs its context.
            SessionUtils.logout(getContextFromView())
            (activity as MainActivity).showFragment(LoginChoicesFragment.newInstance())
        }
    }

    override fun onDetach() {
        super.onDetach()
        presenter.unsubscribe()
    }

    override fun getContextFromView(): Context {
        // The context exists only while the fragment is attached; the !! throws at any other time.
        return this.context!!
    }

    override fun showProfileData(userItem: UserModel) {
        textViewProfileName.text = userItem.name
        textViewProfileEmail.text = userItem.email
        textViewProfileGender.text = userItem.gender
    }

    private lateinit var presenter: ProfilePresenter

    companion object {
        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }
    }
}
