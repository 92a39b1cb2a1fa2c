/*
 * Reads the logged-in user from the session and hands it to the subscribed view; subscribe must
 * come before loadProfile.
 */
package id.pribeza.android.screen.profile

import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.util.SessionUtils

class ProfilePresenter : ProfileContract.Presenter
{
    private var view: ProfileContract.View? = null
    private lateinit var repository: PribeZaRepository

    override fun subscribe(view: ProfileContract.View)
    {
        this.view = view
        repository = PribeZaRepository.getInstance()
    }

    override fun unsubscribe()
    {
        this.view = null
    }

    override fun loadProfile()
    {
        // Throws if no view is subscribed or if the session holds no user.
        val user = SessionUtils.getLoggedUser(view!!.getContextFromView())
        view!!.showProfileData(user!!)
    }
}
