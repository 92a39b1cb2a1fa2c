/*
 * Shows kajian search results as custom markers on a Google map, with a bottom sheet that gives
 * details of the tapped marker. onCreate reads the search key, query and date range from the
 * arguments. onViewCreated puts a SupportMapFragment in the container and hides the bottom sheet.
 * onMapReady then subscribes the presenter and asks it for results, using the saved filter when
 * one is applied and the search key otherwise. The presenter answers through showKajianData, which
 * draws one marker per kajian titled with its id and keeps an id-to-kajian map; the marker click
 * listener reads that map to fill the sheet and wire its buttons, and a map click hides the sheet
 * again.
 */
package id.pribeza.android.screen.search.search_result.maps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.text.Html
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import id.pribeza.android.R
import id.pribeza.android.data.KajianModel
import id.pribeza.android.screen.kajian_detail.KajianDetailActivity
import id.pribeza.android.screen.profile_ustadz.ProfileUstadzActivity
import id.pribeza.android.screen.search.search_result.SearchResultActivity
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.DateUtils
import id.pribeza.android.util.FilterPreferenceUtils
import id.pribeza.android.util.LocationPreferenceUtils
import id.pribeza.android.util.ViewUtils

import org.apache.commons.lang3.text.WordUtils

class SearchResultMapsFragment : Fragment(), OnMapReadyCallback, SearchResultMapsContract.View {

    private lateinit var googleMap: GoogleMap
    /**
     * Null until onViewCreated; the marker click listener expands the sheet and the map click
     * listener hides it.
     */
    internal var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    /**
     * Last tapped marker. The sheet's click listeners read its title when clicked, so they follow
     * the current selection and not the marker that was tapped when they were set.
     */
    internal var selectedMarker: Marker? = null

    /**
     * Search mode label from the arguments. It is compared with the four localized labels below to
     * choose the search call.
     */
    private var searchKey: String = ""
    private var searchKeyUstadz: String = ""
    private var searchKeyMosque: String = ""
    private var searchKeyDate: String = ""
    private var searchKeyLocation: String = ""
    private var searchQuery: String = ""
    private var startDate: String = ""
    private var endDate: String = ""

    /**
     * Created in onViewCreated but subscribed only in onMapReady, so results cannot arrive before
     * googleMap is set.
     */
    private lateinit var presenter: SearchResultsMapsPresenter

    //Instansiasi Fragment Result Maps
    companion object {
        fun newInstance(): SearchResultMapsFragment {
            return SearchResultMapsFragment()
        }
    }

    //Ambil Data dari Intent
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            if (arguments != null) {
                // Each value is stored in a non-null String property, so every one of these
                // argument keys must be present.
                this.searchKey = arguments!!.getString("search-key-data")
                // The four mode labels come from string resources, so the match in onMapReady
                // works only when the caller passes the same localized text as search-key-data.
                this.searchKeyUstadz = getString(R.string.search_filter_text_ustadz)
                this.searchKeyMosque = getString(R.string.search_filter_text_mosque)
                this.searchKeyDate = getString(R.string.search_filter_text_date)
                this.searchKeyLocation = getString(R.string.search_filter_text_location)
                this.searchQuery = arguments!!.getString("search-query-data")
                this.startDate = arguments!!.getString("start-date-data")
                this.endDate = arguments!!.getString("end-date-data")
            }
        }
    }

    //Buat Tampilan Fragment
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_result_maps, container, false)
    }

    //Setelah Tampilan Fragment Dibuat
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //inisiasi presenter
        presenter = SearchResultsMapsPresenter()

        //Inisiasi SupportMapFragment
        val mapFragment = SupportMapFragment.newInstance()
        // getMapAsync calls onMapReady later, so all searching waits until the map exists.
        mapFragment.getMapAsync(this)
        showFragment(mapFragment)

        //Inisiasi bottom sheet behavior
        bottomSheetBehavior = BottomSheetBehavior.from(view!!.findViewById<CardView>(R.id.bottomSheet))
        bottomSheetBehavior!!.setPeekHeight(view!!.findViewById<CardView>(R.id.bottomSheet).height)
        // Hideable must be true for STATE_HIDDEN to be accepted; the sheet starts hidden until a
        // marker is tapped.
        bottomSheetBehavior!!.setHideable(true)
        bottomSheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    //Saat GoogleMaps Siap Dipakai
    override fun onMapReady(googleMap: GoogleMap) {

        //inisiasi googleMap ke dalam variable global
        this.googleMap = googleMap

        //tampilkan Bottom Menu
        (activity as SearchResultActivity).getBottomMenuView().setVisibility(View.VISIBLE)

        //jika query tidak empty, lakukan pencarian kajian.
        if (searchQuery != "" || (startDate != "" && endDate != "")) {
            //inisiasi view kepada presenter
            presenter.subscribe(this)

            //jika ada filter, pencarian sesuai filter
            if (FilterPreferenceUtils.isFilterApplied(getContextFromView())) {
                // A saved filter takes priority over the search key. The stored user location, the
                // query, the date range and every stored filter value go to the presenter in one
                // call. The whole search block runs only if the query is non-empty or both dates
                // are set. Either way the camera then moves to the stored location at zoom 12, and
                // results may move it again.
                presenter.searchFilterKajian(LocationPreferenceUtils.getLatitude(getContextFromView()),
                        LocationPreferenceUtils.getLongitude(getContextFromView()),
                        searchQuery,
                        startDate,
                        endDate,
                        FilterPreferenceUtils.getUstadzFilter(getContextFromView()),
                        FilterPreferenceUtils.getMosqueFilter(getContextFromView()),
                        FilterPreferenceUtils.getStartDateFilter(getContextFromView()),
                        FilterPreferenceUtils.getEndDateFilter(getContextFromView()),
                        FilterPreferenceUtils.getLocationFilter(getContextFromView()),
                        searchKey,
                        "true",
                        1)
            } else { //jika tidak ada filter, pencarian tanpa filter
                // Without a filter, the search key picks a single presenter call. A key that
                // matches none of the four labels starts no search, and the date search also needs
                // both dates.
                when (searchKey) {
                    searchKeyUstadz -> presenter.searchKajianByUstadz(LocationPreferenceUtils.getLatitude(getContextFromView()), LocationPreferenceUtils.getLongitude(getContextFromView()), searchQuery)
                    searchKeyMosque -> presenter.searchKajianByMosque(LocationPreferenceUtils.getLatitude(getContextFromView()), LocationPreferenceUtils.getLongitude(getContextFromView()), searchQuery)
                    searchKeyDate -> if (startDate != "" && endDate != "") {
                        presenter.searchKajianByDate(LocationPreferenceUtils.getLatitude(getContextFromView()), LocationPreferenceUtils.getLongitude(getContextFromView()), startDate, endDate)
                    }
                    searchKeyLocation -> presenter.searchKajianByLocation(LocationPreferenceUtils.getLatitude(getContextFromView()), LocationPreferenceUtils.getLongitude(getContextFromView()), searchQuery)
                }
            }
        }

        //pindah ke koordinat user
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(LocationPreferenceUtils.getLatitude(getContextFromView()), LocationPreferenceUtils.getLongitude(getContextFromView())), 12f))
    }


    //Buat Custom Marker Google Maps
    private fun createDrawableFromView(context: Context, view: View): Bitmap {
        // Renders an inflated layout into a bitmap for use as a marker icon. The context must be
        // an Activity because of the cast. Measuring with UNSPECIFIED lets the view take its
        // content size, and layout at 0,0 with that size gives it bounds before draw paints it
        // into an ARGB_8888 bitmap of the same size.
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    //Show Fragment
    private fun showFragment(fragment: Fragment) {
        // Replaces whatever is in the container, using the activity's fragment manager, so the
        // activity must be attached.
        activity!!.supportFragmentManager.beginTransaction().replace(R.id.frameLayoutSearcResultMapsContainer, fragment).commit()
    }

    override fun getContextFromView(): Context {
        // Throws when the fragment is detached, because context is null then.
        return this.context!!
    }

    override fun showProgress(show: Boolean) {

    }

    override fun showMessage(message: String) {
        Toast.makeText(getContextFromView(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Called by the presenter with results. It adds one marker per kajian and then installs the
     * marker and map click listeners. Calling it again adds more markers and replaces both
     * listeners with ones bound to the new id map.
     */
    override fun showKajianData(kajianItems: List<KajianModel>) {

        //Move Camera
        if (kajianItems.size > 0) {
            // Only the first result decides where the camera goes; an empty list leaves it where
            // onMapReady put it.
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(kajianItems[0].latitude, kajianItems[0].longitude), 12f)
            googleMap.animateCamera(cameraUpdate)
        }

        // Maps kajian id to kajian. Marker titles hold the id so the click listener can find the
        // kajian. A repeated id keeps only the last kajian, so every marker with that id shows it.
        val map = HashMap<String, KajianModel>()

        //base zIndex
        var baseZIndex = 0f

        //add markers
        for (kajian in kajianItems) {

            //append to map
            map[kajian.id] = kajian

            //Layout Inflater
            val inflater = getContextFromView().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // A fresh layout for each kajian, because each one becomes its own bitmap icon.
            val element = inflater.inflate(R.layout.view_custom_marker, null)

            //Get View from It's layout
            val text = element.findViewById<TextView>(R.id.textViewCustomMarkerTitle)

            //set text to textViewCustomMarkerTitle
            var tempUstadz = ""
            // Joins ustadz names. For A, B, C the loop runs i = 0..1 and builds "A, B, ", then
            // appends "dan C" to give "A, B, dan C". Two names give "A dan B". Any other count
            // reads only index 0.
            if (kajian.ustadz.size > 2) {
                for (i in 0..kajian.ustadz.size - 2) {
                    tempUstadz = tempUstadz + kajian.ustadz.get(i).name + ", "
                }
                tempUstadz = tempUstadz + "dan " + kajian.ustadz.get(kajian.ustadz.size - 1).name
            } else if (kajian.ustadz.size == 2) {
                tempUstadz = kajian.ustadz.get(0).name + " dan " + kajian.ustadz.get(1).name
            } else {
                tempUstadz = kajian.ustadz.get(0).name
            }
            when (searchKey) {
                searchKeyUstadz -> text.text = tempUstadz
                searchKeyMosque -> text.text = tempUstadz
                else -> text.text = tempUstadz
            }

            //Add marker to google maps
            googleMap.addMarker(MarkerOptions()
                    .position(LatLng(kajian.latitude, kajian.longitude))
                    .title(kajian.id)
                    .zIndex(baseZIndex)
                    .icon(BitmapDescriptorFactory
                            .fromBitmap(createDrawableFromView(getContextFromView(), element))))

            //add baseZIndex
            baseZIndex += -1f
        }

        //zIndex of the last clicked marker
        var lastClickedZIndex = 0f

        // Markers were added with zIndex 0, -1, -2 and so on, so earlier results draw above later
        // ones. lastClickedZIndex starts at 0 for this call: the first tap raises a marker to 1,
        // the next to 2, so the latest tapped marker sits above all others.
        googleMap.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                selectedMarker = marker

                //set marker to top
                selectedMarker!!.zIndex = lastClickedZIndex + 1f
                lastClickedZIndex += 1f

                //pull up detail container
                bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED

                //show mapsDetails from map
                Glide.with(this@SearchResultMapsFragment)
                        .load("${AppConstant.URL.BASE_IMAGE_KAJIAN_URL}${map[selectedMarker!!.title]!!.poster}")
                        .apply(ViewUtils.getGlideDefaultRequestOptions())
                        .into(view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<AppCompatImageView>(R.id.imageViewKajianDetailPoster))

                // The avatar is loaded only when there is exactly one ustadz.
                if (map[selectedMarker!!.title]!!.ustadz.size == 1) {
                    Glide.with(this@SearchResultMapsFragment)
                            .load("${AppConstant.URL.BASE_IMAGE_USTADZ_URL}${map[selectedMarker!!.title]!!.ustadz[0].avatar}")
                            .apply(ViewUtils.getGlideDefaultRequestOptions())
                            .into(view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<CircleImageView>(R.id.imageViewKajianDetailUstadzAvatar))
                }
                // Reformats lastUpdate from "yyyy-MM-dd HH:mm:ss" to "dd MMMM yyyy HH:mm" and
                // prefixes "Diperbarui pada".
                view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<TextView>(R.id.textViewKajianDetailLastUpdate).text = "Diperbarui pada ${DateUtils.convertDate(map[selectedMarker!!.title]!!.lastUpdate, "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy HH:mm")}"

                var tempUstadz = ""

                // More than two names shrink to the first name plus a count. A, B, C gives "A dan
                // <u>2 lainnya</u>", and Html.fromHtml renders the count underlined.
                if (map[selectedMarker!!.title]!!.ustadz.size > 2) {
                    tempUstadz = "${map[selectedMarker!!.title]!!.ustadz[0].name} dan <u>${map[selectedMarker!!.title]!!.ustadz.size - 1} lainnya</u>"
                } else if (map[selectedMarker!!.title]!!.ustadz.size == 2) {
                    tempUstadz = "${map[selectedMarker!!.title]!!.ustadz[0].name} dan ${map[selectedMarker!!.title]!!.ustadz[1].name}"
                } else {
                    tempUstadz = "${map[selectedMarker!!.title]!!.ustadz[0].name}"
                }

                view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<TextView>(R.id.textViewKajianDetailUstadzName).text = Html.fromHtml(tempUstadz)
                view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<TextView>(R.id.textViewKajianDetailName).text = map[selectedMarker!!.title]!!.name
                view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<TextView>(R.id.textViewKajianDetailDate).text = "${map[selectedMarker!!.title]!!.date}, ${map[selectedMarker!!.title]!!.time}"
                // Region and city must be non-null. They are lowercased and then capitalized word
                // by word, so "JAKARTA SELATAN" becomes "Jakarta Selatan".
                view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<TextView>(R.id.textViewKajianDetailLocation).text = "${map[selectedMarker!!.title]!!.mosqueName}, ${WordUtils.capitalize(map[selectedMarker!!.title]!!.region!!.toLowerCase())}, ${WordUtils.capitalize(map[selectedMarker!!.title]!!.city!!.toLowerCase())}"
                view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<TextView>(R.id.textViewKajianDetailUstadz).text = Html.fromHtml(tempUstadz)

                //sembunyikan Bottom Menu
                if (activity is SearchResultActivity) {
                    (activity as SearchResultActivity).getBottomMenuView().setVisibility(View.GONE)
                }

                //the click listeners below build the full ustadz list from an empty string
                tempUstadz = ""

                //Tampilkan Detail Ustadz
                view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<TextView>(R.id.textViewKajianDetailUstadzName).setOnClickListener(object : View.OnClickListener {
                    // Each marker tap sets this listener again. It expands the shortened summary
                    // into the full list only when there are more than two ustadz. It builds the
                    // text on the captured tempUstadz and resets it to empty afterwards, so a
                    // later click builds the same text again.
                    override fun onClick(v: View?) {

                        if (map[selectedMarker!!.title]!!.ustadz.size > 2) {
                            for (i in 0..map[selectedMarker!!.title]!!.ustadz.size - 2) {
                                tempUstadz = tempUstadz + map[selectedMarker!!.title]!!.ustadz[i].name + ", "
                            }
                            tempUstadz = tempUstadz + "dan " + map[selectedMarker!!.title]!!.ustadz[map[selectedMarker!!.title]!!.ustadz.size - 1].name
                            view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<TextView>(R.id.textViewKajianDetailUstadzName).text = tempUstadz
                        }
                        tempUstadz = ""
                    }
                })

                //Tampilkan Detail Ustadz
                view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<TextView>(R.id.textViewKajianDetailUstadz).setOnClickListener(object : View.OnClickListener {
                    // Same expansion for the second ustadz text view, sharing the same captured
                    // tempUstadz.
                    override fun onClick(v: View?) {

                        if (map[selectedMarker!!.title]!!.ustadz.size > 2) {
                            for (i in 0..map[selectedMarker!!.title]!!.ustadz.size - 2) {
                                tempUstadz = tempUstadz + map[selectedMarker!!.title]!!.ustadz[i].name + ", "
                            }
                            tempUstadz = tempUstadz + "dan " + map[selectedMarker!!.title]!!.ustadz[map[selectedMarker!!.title]!!.ustadz.size - 1].name
                            view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<TextView>(R.id.textViewKajianDetailUstadz).text = tempUstadz
                        }
                        tempUstadz = ""
                    }
                })

                //Tampilkan Profil Ustadz
                view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<LinearLayout>(R.id.linearLayoutKajianDetailUstadz).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Opens the profile only when there is a single ustadz, passing that
                        // ustadz as JSON under ustadz-detail-data.
                        if (map[selectedMarker!!.title]!!.ustadz.size == 1) {
                            val intent = Intent(activity, ProfileUstadzActivity::class.java)
                            val gson = Gson()
                            intent.putExtra("ustadz-detail-data", gson.toJson(map[selectedMarker!!.title]!!.ustadz[0]))
                            startActivity(intent)
                        }
                    }
                })

                //Tampilkan Detail Kajian
                view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<AppCompatButton>(R.id.buttonKajianDetailSeeDetail).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Passes the whole selected kajian as JSON under kajian-detail-data.
                        val intent = Intent(activity, KajianDetailActivity::class.java)
                        val gson = Gson()
                        intent.putExtra("kajian-detail-data", gson.toJson(map[selectedMarker!!.title]))
                        startActivity(intent)
                    }
                })

                //Tampilkan Detail Kajian
                view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<RelativeLayout>(R.id.relativeLayoutKajianDetailContainerKajian).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // This container opens the same detail screen as the button, with the same
                        // extra.
                        val intent = Intent(activity, KajianDetailActivity::class.java)
                        val gson = Gson()
                        intent.putExtra("kajian-detail-data", gson.toJson(map[selectedMarker!!.title]))
                        startActivity(intent)
                    }
                })

                //Tampilkan Lihat Rute Google Maps
                view!!.findViewById<CardView>(R.id.bottomSheet).findViewById<AppCompatButton>(R.id.buttonKajianDetailSeeDirections).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Builds a geo URI with a labelled query, for example
                        // "geo:-6.2,106.8?q=-6.2,106.8(Masjid X)", so a maps app shows a pin named
                        // after the mosque.
                        val gmmIntentUri = Uri.parse("geo:${map[selectedMarker!!.title]!!.latitude},${map[selectedMarker!!.title]!!.longitude}?q=${map[selectedMarker!!.title]!!.latitude},${map[selectedMarker!!.title]!!.longitude}(${map[selectedMarker!!.title]!!.mosqueName})")
                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                        startActivity(mapIntent)
                    }
                })

                // Returning true handles the click here, so the map skips its default action of
                // opening the info window and centering on the marker.
                return true
            }
        })

        googleMap.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(latLng: LatLng) {

                // Tapping empty map hides the sheet and restores the activity's bottom menu that
                // the marker click hid.
                bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN

                //tampilkan bottom menu view
                if (activity is SearchResultActivity) {
                    (activity as SearchResultActivity).getBottomMenuView().setVisibility(View.VISIBLE)
                }

            }
        })
    }
}
