/*
 * Builds a fixed list of four search filters and pushes it to the view. Each filter pairs an icon
 * resource with a label read through the view's context. subscribe sets up the view, error
 * message, disposable container and repository, and unsubscribe drops the view and clears the
 * disposables. loadSearchFilter needs a subscribed view, or its view!! calls throw.
 */
package id.pribeza.android.screen.search.search_filter

import id.pribeza.android.R
import id.pribeza.android.data.SearchFilterModel
import id.pribeza.android.data.source.PribeZaRepository

import io.reactivex.disposables.CompositeDisposable

class SearchFilterPresenter : SearchFilterContract.Presenter {

  private lateinit var compositeDisposable: CompositeDisposable
  private lateinit var errorGeneralMessage: String
  private lateinit var repository: PribeZaRepository

  private var view: SearchFilterContract.View? = null

  /**
   * The list is kept across loads and cleared at the start of each one, so calling
   * loadSearchFilter twice still yields four items; the same instance is handed to the view.
   */
  private val searchFilterItems = ArrayList<SearchFilterModel>()

  override fun subscribe(view: SearchFilterContract.View) {
    this.view = view
    errorGeneralMessage = view.getContextFromView().getString(R.string.error_general)
    compositeDisposable = CompositeDisposable()
    repository = PribeZaRepository.getInstance()
  }

  override fun unsubscribe() {
    view = null
    // clear disposes tracked subscriptions but leaves the container reusable; a later subscribe
    // creates a fresh one anyway.
    compositeDisposable.clear()
  }

  override fun loadSearchFilter() {
    searchFilterItems.clear()
    searchFilterItems.add(
        SearchFilterModel(
            R.drawable.ic_person_border_black_24dp,
            view!!.getContextFromView().getString(R.string.search_filter_text_ustadz)
        )
    )
    searchFilterItems.add(
        SearchFilterModel(
            R.drawable.ic_mosque_390dp,
            view!!.getContextFromView().getString(R.string.search_filter_text_mosque)
        )
    )
    searchFilterItems.add(
        SearchFilterModel(
            R.drawable.ic_date_range_black_24dp,
            view!!.getContextFromView().getString(R.string.search_filter_text_date)
        )
    )
    searchFilterItems.add(
        SearchFilterModel(
            R.drawable.ic_pin_border_black_24dp,
            view!!.getContextFromView().getString(R.string.search_filter_text_location)
        )
    )

    view!!.showSearchFilterData(searchFilterItems)
  }

}
