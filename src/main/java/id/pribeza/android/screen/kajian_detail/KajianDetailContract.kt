/*
 * Pairs the detail screen's view and presenter: the presenter loads one item and adds or removes
 * its reminder or favorite, while the view shows the item, account and authorization prompts, a
 * full-size image, a get-started dialog and messages.
 */
package id.pribeza.android.screen.kajian_detail

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential

import id.pribeza.android.BasePresenter
import id.pribeza.android.BaseView
import id.pribeza.android.data.KajianModel

class KajianDetailContract {

    interface View : BaseView {

        fun showKajianDetailData(kajianItem: KajianModel)

        fun showAccountPickerView()

        fun showAuthorizationView(exception: Exception)

        fun chooseAccount()

        fun showImageDetailView(imageURL: String)

        fun showGetStartedDialogView(from: String, poster: String, title: String, content: String)

        fun showMessage(message: String)

    }

    interface Presenter : BasePresenter<View> {

        fun loadKajianDetail(kajianItem: KajianModel)

        fun saveReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel)

        fun saveFavorite(kajianItem: KajianModel)

        fun deleteReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel)

        /**
         * Unlike the other calls, removing a favorite needs only its id string, not the whole
         * item.
         */
        fun deleteFavorite(favoriteId: String)

    }

}
