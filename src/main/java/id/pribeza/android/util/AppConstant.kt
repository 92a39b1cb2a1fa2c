/*
 * Holds the app's fixed values: server addresses, request codes, HTTP status codes, bundle keys,
 * preference file and entry names, and fragment tags. The server and calendar roots come from
 * system properties, read once when the URL object is first used, and every other address appends
 * a path to the server root, so changing the root moves them all. Keys and names here are written
 * into bundles and preference files, so renaming one leaves data stored under the old string
 * unread.
 */
package id.pribeza.android.util

class AppConstant {

    object URL {

        /* NOTE: always add "/" to the end of the url */

        // Read at run time; runs and tests point it at the server replacement
        val BASE_URL: String = System.getProperty("pribeza.server.url", "http://203.0.113.5/")
        /**
         * With the root ending in "/", BASE_IMAGE_KAJIAN_URL is the root followed by
         * "images/kajian/"; a root without the slash would fuse its last segment with "images".
         */
        val BASE_API_URL = "${BASE_URL}api/v2/"
        val BASE_IMAGE_URL = "${BASE_URL}images/"
        val BASE_IMAGE_KAJIAN_URL = "${BASE_IMAGE_URL}kajian/"
        val BASE_IMAGE_MOSQUE_URL = "${BASE_IMAGE_URL}masjid/"
        val BASE_IMAGE_USTADZ_URL = "${BASE_IMAGE_URL}ustadz/"
        /**
         * Read from its own property and not derived from BASE_URL, so pointing the server
         * elsewhere leaves this root unchanged.
         */
        val CALENDAR_ROOT_URL: String = System.getProperty("pribeza.calendar.url", "https://www.googleapis.com/")
    }

    object RequestCode {
        /**
         * Codes run 1001 to 1011 with no repeats, so a result or permission callback can tell the
         * requests apart; a new code must not reuse one.
         */
        const val REQUEST_ACCOUNT_PICKER = 1001
        const val REQUEST_AUTHENTICATION = 1002
        const val REQUEST_AUTHORIZATION = 1003
        const val REQUEST_CHECK_SETTINGS = 1004
        const val REQUEST_GOOGLE_SIGN_IN = 1005
        const val REQUEST_GOOGLE_PLAY_SERVICES = 1006
        const val REQUEST_PERMISSION_GET_ACCOUNTS = 1007
        const val REQUEST_PERMISSION_LOCATION = 1008
        const val REQUEST_FILTER_USTADZ = 1009
        const val REQUEST_FILTER_MOSQUE = 1010
        const val REQUEST_FILTER_LOCATION = 1011
    }

    object StatusCode {
        /**
         * Standard HTTP codes for OK and Created.
         */
        const val SUCCESS = 200
        const val SUCCESS_CREATE = 201
    }

    object IntentData {
        // keys
        const val KAJIAN_DETAIL_DATA = "kajian-detail-data"
        const val MOSQUE_DETAIL_DATA = "mosque-detail-data"
        const val USTADZ_DETAIL_DATA = "ustadz-detail-data"
        const val LOCATION_DETAIL_DATA = "location-detail-data"
        const val IMAGE_DETAIL_DATA = "image-url-data"
        /**
         * GetStartedDialog puts this string as both key and value of the extra it sends to
         * MainActivity.
         */
        const val FROM_DIALOG_DATA = "from-dialog-data"
        const val FROM_WHICH_FEATURE_DATA = "from-which-feature-data"
        const val SEARCH_QUERY_DATA = "search-query-data"
        const val SEARCH_QUERY_TYPE_DATA = "search-query-type-data"
        const val SEARCH_QUERY_SUB_DATA = "search-query-sub-data"
        const val SEARCH_KEY_DATA = "search-key-data"
        const val POSTER_DATA = "poster-data"
        const val TITLE_DATA = "title-data"
        const val CONTENT_DATA = "content-data"
        const val START_DATE_DATA = "start-date-data"
        const val END_DATE_DATA = "end-date-data"
    }

    object PreferenceKey {
        // keys
        const val KEY_USER_SESSION = "key-user-session"
        /**
         * KEY_FILTER, KEY_KAJIAN, KEY_KAJIAN_LIST and KEY_KAJIAN_SEARCH are passed to
         * getSharedPreferences as file names; the entries below name values inside those files.
         */
        const val KEY_KAJIAN = "key-kajian"
        const val KEY_KAJIAN_LIST = "key-kajian-list"
        const val KEY_KAJIAN_SEARCH = "key-kajian-search"
        const val KEY_FILTER = "key-filter"
        const val KEY_LOCATION = "key-location"

        // values
        const val USER_SESSION = "user-session"
        const val KAJIAN_PREFERENCE = "kajian-preference"
        /**
         * Despite its KEY_ prefix, this is an entry name inside the KEY_KAJIAN_SEARCH file.
         */
        const val KEY_KAJIAN_SEARCH_PREFERENCE = "kajian-search-preference"
        const val KAJIAN_LIST_PREFERENCE = "kajian-list-preference"

        const val FILTER_USTADZ_PREFERENCE = "filter-ustadz-preference"
        const val FILTER_MOSQUE_PREFERENCE = "filter-mosque-preference"
        const val FILTER_START_DATE_FILTER_PREFERENCE = "filter-start-date-preference"
        const val FILTER_END_DATE_FILTER_PREFERENCE = "filter-end-date-preference"
        const val FILTER_LOCATION_PREFERENCE = "filter-location-preference"
        const val FILTER_STATUS_PREFERENCE = "filter-status-preference"

        const val LOCATION_LATITUDE_PREFERENCE = "location-latitude-preference"
        const val LOCATION_LONGITUDE_PREFERENCE = "location-longitude-preference"
        const val LOCATION_CITY_PREFERENCE = "location-city-preference"
        const val ACCOUNT_NAME = "account-name"
    }

    object FragmentTag {
        const val SEARCH_RESULT_MAPS_TAG = "search-result-maps-fragment"
        const val SEARCH_RESULT_LIST_ALL_ITEM_TAG = "search-result-list-all-item-fragment"
        const val SEARCH_RESULT_LIST_TAG = "search-result-list-fragment"
        const val FILTER_DIALOG_TAG = "filter-dialog-fragment"
        const val DATE_PICKER_DIALOG_TAG = "date-picker-dialog-fragment"
        const val GET_STARTED_DIALOG_TAG = "get-started-dialog-fragment"
    }
}
