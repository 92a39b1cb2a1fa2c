/*
 * Defines the login contract: the presenter runs email or Google logins and answers the view
 * through progress, message and close-screen calls.
 */
package id.pribeza.android.screen.authentication.login

import id.pribeza.android.BasePresenter
import id.pribeza.android.BaseView

class LoginContract {

    interface View : BaseView {

        fun hideLoginView()

        fun showMessage(message: String)

        fun showProgress(show: Boolean)
    }

    interface Presenter : BasePresenter<View> {

        fun doLogin(email: String, password: String)

        fun doLoginWithGoogleAccount(token: String, name: String, email: String)
    }
}
