/*
 * Pairs the profile screen's view, which displays a UserModel, with a presenter that loads it on
 * request.
 */
package id.pribeza.android.screen.profile

import id.pribeza.android.BasePresenter
import id.pribeza.android.BaseView
import id.pribeza.android.data.UserModel

class ProfileContract
{
    interface View : BaseView
    {
        fun showProfileData(userItem: UserModel)
    }

    interface Presenter : BasePresenter<View>
    {
        fun loadProfile()
    }
}
