/*
 * Pairs the register screen with its presenter: the presenter takes form or Google account data,
 * and the view shows progress and messages and closes, with or without a success result.
 */
package id.pribeza.android.screen.authentication.register

import id.pribeza.android.BasePresenter
import id.pribeza.android.BaseView

class RegisterContract {

    interface View : BaseView {

        fun hideRegisterView()

        fun hideRegisterViewWithSuccessResult()

        fun showMessage(message: String)

        fun showProgress(show: Boolean)
    }

    interface Presenter : BasePresenter<RegisterContract.View> {

        fun doRegister(name: String, email: String, password: String, gender: String)

        fun doSignInWithGoogleAccount(token: String, name: String, email: String)
    }
}
