/*
 * Runs login requests through PribeZaRepository on an IO thread and delivers their results on the
 * main thread to the subscribed view. subscribe must run before either login method, because it
 * sets the view, the error text, the disposable container and the repository. On a success status,
 * the result is stored with SessionUtils.login, and the view closes only if that call returns
 * true. Any other status shows the general error joined with the server message, and a stream
 * error shows the general error alone.
 */
package id.pribeza.android.screen.authentication.login

import android.util.Log

import id.pribeza.android.R
import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.SessionUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class LoginPresenter : LoginContract.Presenter {

    private lateinit var errorGeneralMessage: String
    private lateinit var repository: PribeZaRepository
    private lateinit var compositeDisposable: CompositeDisposable
    /**
     * This is nullable so that unsubscribe can release the activity. The callbacks use !!, so they
     * expect a live view.
     */
    private var view: LoginContract.View? = null

    override fun subscribe(view: LoginContract.View) {
        this.view = view
        errorGeneralMessage = view.getContextFromView().getString(R.string.error_general)
        compositeDisposable = CompositeDisposable()
        repository = PribeZaRepository.getInstance()
    }

    override fun unsubscribe() {
        view = null
        // clear disposes pending requests so their callbacks never reach the nulled view, and it
        // still lets the container take new subscriptions.
        compositeDisposable.clear()
    }

    override fun doLogin(email: String, password: String) {
        view!!.showProgress(true)
        val observable = repository.postLogin(email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    view!!.showProgress(false)
                    if (result.statusCode == AppConstant.StatusCode.SUCCESS) {
                        if (SessionUtils.login(view!!.getContextFromView(), result.result)) {
                            view!!.hideLoginView()
                        }
                    } else {
                        // The message shows the general error, then a comma, then the server's
                        // message.
                        view!!.showMessage("$errorGeneralMessage, ${result.message}")
                    }
                }, {
                    view!!.showProgress(false)
                    view!!.showMessage(errorGeneralMessage)
                })

        // Keeping the subscription here lets unsubscribe cancel it.
        compositeDisposable.add(observable)
    }

    override fun doLoginWithGoogleAccount(token: String, name: String, email: String) {
        Log.d("LOGIN", "$name$email")
        view!!.showProgress(true)
        val observable = repository.postSignInWithGoogle(token, name, email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    view!!.showProgress(false)
                    Log.d("LOGIN", "here")
                    if (result.statusCode == AppConstant.StatusCode.SUCCESS) {
                        Log.d("LOGIN", "here 1")
                        if (SessionUtils.login(view!!.getContextFromView(), result.result)) {
                            Log.d("LOGIN", "here 2")
                            view!!.hideLoginView()
                        }
                    } else if (result.statusCode == AppConstant.StatusCode.SUCCESS_CREATE) {
                        Log.d("LOGIN", "here 3")
                        if (SessionUtils.login(view!!.getContextFromView(), result.result)) {
                            Log.d("LOGIN", "here 4")
                            view!!.hideLoginView()
                        }
                    } else {
                        Log.d("LOGIN", "here 5")
                        view!!.showMessage("$errorGeneralMessage, ${result.message}")
                    }
                }, {
                    view!!.showProgress(false)
                    view!!.showMessage(errorGeneralMessage)
                })

        compositeDisposable.add(observable)
    }
}
