/*
 * Drives the registration screen: it sends a sign-up or a Google sign-in request through the
 * repository and turns the result into progress, message and close calls on the view. subscribe
 * must run before either request, because it sets the view, the general error text, the disposable
 * container and the repository that both requests use. Each request follows the same path: show
 * progress, run the call on an IO thread, hide progress on the main thread, then report success or
 * failure. Every subscription goes into the shared CompositeDisposable, so unsubscribe can drop
 * the view and cancel whatever is still pending.
 */
package id.pribeza.android.screen.authentication.register

import id.pribeza.android.R
import id.pribeza.android.data.BaseModel
import id.pribeza.android.data.UserResultModel
import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.util.SessionUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.net.HttpURLConnection
import java.net.HttpURLConnection.HTTP_OK

class RegisterPresenter : RegisterContract.Presenter {

    private var view: RegisterContract.View? = null

    /**
     * Read once from the view's context in subscribe. It prefixes server-side failures and is the
     * whole message for thrown errors.
     */
    private lateinit var errorGeneralMessage: String
    /**
     * A new container is made on each subscribe and holds every request started since then.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    private lateinit var repository: PribeZaRepository

    override fun subscribe(view: RegisterContract.View) {

        this.view = view

        errorGeneralMessage = this.view!!.getContextFromView().getString(R.string.error_general)

        this.compositeDisposable = CompositeDisposable()

        this.repository = PribeZaRepository.getInstance()
    }

    override fun unsubscribe() {

        this.view = null
        // clear disposes all added subscriptions but leaves the container usable for later adds.
        this.compositeDisposable.clear()
    }

    override fun doRegister(name: String, email: String, password: String, gender: String) {

        this.view!!.showProgress(true)

        // subscribeOn puts the network call on the IO scheduler, and observeOn delivers both
        // callbacks on the main thread, where the view may be touched.
        val disposable = this.repository.postRegister(name, email, password, gender)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<BaseModel> {
                override fun accept(model: BaseModel) {
                    this@RegisterPresenter.view!!.showProgress(false)

                    // Only 201 Created counts as a successful registration. Any other code, 200
                    // included, shows the general error joined with the server text, as "<general
                    // error>, <model.message>".
                    if (model.statusCode == HttpURLConnection.HTTP_CREATED) {
                        this@RegisterPresenter.view!!.showMessage(this@RegisterPresenter.view!!.getContextFromView().getString(R.string.message_success_register))
                        this@RegisterPresenter.view!!.hideRegisterView()
                    } else {
                        this@RegisterPresenter.view!!.showMessage("$errorGeneralMessage, ${model.message}")
                    }
                }
            }, object : Consumer<Throwable> {
                // Thrown errors, such as network or parsing failures, show only the general
                // message; nothing from e is shown.
                override fun accept(e: Throwable) {
                    this@RegisterPresenter.view!!.showProgress(false)

                    this@RegisterPresenter.view!!.showMessage(errorGeneralMessage)
                }
            })
        this.compositeDisposable.add(disposable)
    }

    override fun doSignInWithGoogleAccount(token: String, name: String, email: String) {

        this.view!!.showProgress(true)

        val disposable = this.repository.postSignInWithGoogle(token, name, email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<UserResultModel> {
                override fun accept(model: UserResultModel) {
                    this@RegisterPresenter.view!!.showProgress(false)

                    // Google sign-in accepts both 200 and 201. The screen closes with a success
                    // result only if SessionUtils.login returns true; if it returns false,
                    // progress is hidden and no message is shown.
                    if (model.statusCode == HTTP_OK || model.statusCode == HttpURLConnection.HTTP_CREATED) {
                        if (SessionUtils.login(this@RegisterPresenter.view!!.getContextFromView(), model.result)) {
                            this@RegisterPresenter.view!!.hideRegisterViewWithSuccessResult()
                        }
                    } else {
                        this@RegisterPresenter.view!!.showMessage("$errorGeneralMessage, ${model.message}")
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(e: Throwable) {
                    this@RegisterPresenter.view!!.showProgress(false)

                    this@RegisterPresenter.view!!.showMessage(errorGeneralMessage)
                }
            })
        this.compositeDisposable.add(disposable)
    }
}
