/*
 * Declares the ustadz profile screen's contract: the presenter receives an UstadzModel, and the
 * view displays it.
 */
package id.pribeza.android.screen.profile_ustadz

import id.pribeza.android.BasePresenter
import id.pribeza.android.BaseView
import id.pribeza.android.data.UstadzModel

class ProfileUstadzContract
{
    interface View : BaseView
    {
        fun showProfileUstadzData(ustadzItem: UstadzModel)
    }

    interface Presenter : BasePresenter<View>
    {
        fun loadProfileUstadz(ustadzItem: UstadzModel)
    }
}
