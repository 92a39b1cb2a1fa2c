/*
 * Hosts the search filter screen. Once its view exists, it sets a two-column grid and the toolbar
 * title. It then creates a presenter, subscribes to it and asks it to load the filters. The
 * presenter calls back into showSearchFilterData, which installs an adapter; a tap opens the
 * search result screen with the chosen item's text. The presenter is released in onDetach.
 */
package id.pribeza.android.screen.search.search_filter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.ViewGroup

import id.pribeza.android.R
import id.pribeza.android.data.SearchFilterModel
import id.pribeza.android.screen.search.search_result.SearchResultActivity

import kotlinx.android.synthetic.main.fragment_search_filter.view.*

class SearchFilterFragment : Fragment(), SearchFilterContract.View {

  private lateinit var presenter: SearchFilterPresenter

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): android.view.View? =
      inflater.inflate(R.layout.fragment_search_filter, container, false)

  override fun onViewCreated(
      view: android.view.View,
      savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)

    // Both setup steps read view!!, which is set once onCreateView returns. Running them before
    // the load means the adapter lands in a list that already has its grid.
    setupRecyclerView()
    setupToolbar()

    presenter = SearchFilterPresenter()
    // subscribe must come before loadSearchFilter: it stores this fragment as the view, and
    // loadSearchFilter dereferences that stored view.
    presenter.subscribe(this)
    presenter.loadSearchFilter()
  }

  override fun onDetach() {
    super.onDetach()

    // This drops the presenter's reference to this fragment and clears its disposables.
    presenter.unsubscribe()
  }

  override fun getContextFromView(): Context = context!!

  override fun showSearchFilterData(searchFilterItems: List<SearchFilterModel>) {
    view!!.recyclerViewSearchFilter.adapter = SearchFilterAdapter(searchFilterItems) {
      val intent = Intent(activity, SearchResultActivity::class.java)
      // The tapped item's label travels under this extra key, which must match wherever the result
      // screen reads it.
      intent.putExtra("search-key-data", it.text)
      startActivity(intent)
    }
  }

  private fun setupRecyclerView() {
    val layoutManager = GridLayoutManager(activity, 2)
    view!!.recyclerViewSearchFilter.layoutManager = layoutManager
  }

  private fun setupToolbar() {

    (activity as AppCompatActivity).setSupportActionBar(view!!.toolBarSearchFilter)
    val actionBar = (activity as AppCompatActivity).supportActionBar!!
    actionBar.title = getString(R.string.search_title)

  }

  companion object {

    fun newInstance(): SearchFilterFragment = SearchFilterFragment()

  }

}
