/*
 * Passes a given UstadzModel straight to the subscribed view, without a repository lookup.
 * subscribe must precede loading.
 */
package id.pribeza.android.screen.profile_ustadz

import id.pribeza.android.data.UstadzModel
import id.pribeza.android.data.source.PribeZaRepository

class ProfileUstadzPresenter : ProfileUstadzContract.Presenter
{
    private var view: ProfileUstadzContract.View? = null
    private lateinit var repository: PribeZaRepository

    override fun subscribe(view: ProfileUstadzContract.View)
    {
        this.view = view
        repository = PribeZaRepository.getInstance()
    }

    override fun unsubscribe()
    {
        this.view = null
    }

    override fun loadProfileUstadz(ustadzItem: UstadzModel) {
        // Throws if called after unsubscribe or before subscribe.
        view!!.showProfileUstadzData(ustadzItem)
    }
}
