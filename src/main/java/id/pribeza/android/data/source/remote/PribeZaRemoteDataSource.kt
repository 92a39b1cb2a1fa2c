/*
 * Implements PribeZaDataSource as a thin remote layer in which each method forwards to an
 * APIService built by APIService.Factory.create() and returns that service's result. Most calls
 * pass their arguments straight through. The signed-in search overloads reorder userId and token
 * into the service's parameter order, the favorite and reminder posts turn a map into a JSON
 * request body, and postSearchFilter lowercases its type. One shared instance can be obtained
 * through the companion's synchronized getInstance.
 */
package id.pribeza.android.data.source.remote

import id.pribeza.android.data.KajianResultModel
import id.pribeza.android.data.source.PribeZaDataSource
import io.reactivex.Flowable
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

class PribeZaRemoteDataSource : PribeZaDataSource {

    /**
     * Built once when the instance is constructed. Every method dereferences it with !!, so if it
     * were ever null, each call would throw NullPointerException instead of making a request.
     */
    private var apiService: APIService? = APIService.Factory.create()

    /**
     * The five getHome overloads differ only in how they place the user (coordinates, a location
     * string, or no location) and in whether a userId is sent. Each one calls the APIService
     * overload with the same arguments in the same order.
     */
    override fun getHome(latitude: Double, longitude: Double, limit: Int, page: Int) = apiService!!.getHome(latitude, longitude, limit, page)

    override fun getHome(location: String, limit: Int, page: Int) = apiService!!.getHome(location, limit, page)

    override fun getHome(location: String, userId: String, limit: Int, page: Int) = apiService!!.getHome(location, userId, limit, page)

    override fun getHome(latitude: Double, longitude: Double, userId: String, limit: Int, page: Int) = apiService!!.getHome(latitude, longitude, userId, limit, page)

    override fun getHome(limit: Int, page: Int) = apiService!!.getHome(limit, page)

    override fun postLogin(email: String, password: String) = apiService!!.postLogin(email, password)

    override fun postRegister(name: String, email: String, password: String, gender: String) = apiService!!.postRegister(name, email, password, gender)

    override fun postSignInWithGoogle(token: String, name: String, email: String) = apiService!!.postSignInWithGoogle(token, name, email)

    /**
     * userId and token are nullable in the interface but are forced with !! here, so a null in
     * either one throws NullPointerException before any request is built.
     */
    override fun getFavorites(userId: String?, token: String?) = apiService!!.getFavorites(userId = userId!!, token = token!!)

    override fun postFavorite(kajianItem: Map<String, Any>, token: String): Flowable<KajianResultModel> {
        // The map is serialized through org.json's JSONObject and sent as a UTF-8 JSON body. For
        // example, mapOf("id" to 5) is sent as {"id":5}. The token is passed to the service ahead
        // of the body.
        val jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject(kajianItem).toString())
        return apiService!!.postFavorite(token, jsonBody)
    }

    /**
     * Only the favorite's id and the token are sent, with no body, unlike the map-based
     * postFavorite.
     */
    override fun deleteFavorite(favoriteId: String, token: String) = apiService!!.deleteFavorite(favoriteId, token)

    /**
     * Builds the body the same way as postFavorite, so the same map shape becomes the same JSON.
     * The difference is that it is sent to the reminder endpoint.
     */
    override fun postReminder(kajianItem: Map<String, Any>, token: String): Flowable<KajianResultModel> {
        val jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject(kajianItem).toString())
        return apiService!!.postReminder(token, jsonBody)
    }

    override fun deleteReminder(reminderId: String, token: String) = apiService!!.deleteReminder(reminderId, token)

    /**
     * Has the same non-null precondition as getFavorites: a null userId or token throws before the
     * call.
     */
    override fun getReminder(userId: String?, token: String?) = apiService!!.getReminder(userId = userId!!, token = token!!)

    override fun postSearchByCity(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int)
            = apiService!!.postSearchByCity(latitude, longitude, searchQuery, map, page)

    /**
     * The service expects userId right after the coordinates and token right after the query. For
     * example, (lat, lng, "q", map, 1, "u7", "t") is sent as (lat, lng, "u7", "q", "t", map, 1).
     * The EO, location, mosque and ustadz overloads below use the same reordering.
     */
    override fun postSearchByCity(latitude: Double, longitude: Double, searchQuery: String,
                                  map: String, page: Int, userId: String, token: String)
            = apiService!!.postSearchByCity(latitude, longitude, userId, searchQuery, token, map, page)

    override fun postSearchByDate(latitude: Double, longitude: Double, startDate: String,
                                  endDate: String, map: String, page: Int)
            = apiService!!.postSearchByDate(latitude, longitude, startDate, endDate, map, page)

    /**
     * With a date range, userId still follows the coordinates, but token moves to after endDate.
     * So (lat, lng, "s", "e", map, 2, "u7", "t") becomes (lat, lng, "u7", "s", "e", "t", map, 2).
     */
    override fun postSearchByDate(latitude: Double, longitude: Double, startDate: String,
                                  endDate: String, map: String, page: Int, userId: String, token: String)
            = apiService!!.postSearchByDate(latitude, longitude, userId, startDate, endDate, token, map, page)

    override fun postSearchByEO(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int)
            = apiService!!.postSearchByEO(latitude, longitude, searchQuery, map, page)

    override fun postSearchByEO(latitude: Double, longitude: Double, searchQuery: String,
                                map: String, page: Int, userId: String, token: String)
            = apiService!!.postSearchByEO(latitude, longitude, userId, searchQuery, token, map, page)
    
    override fun postSearchByLocation(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int) =
            apiService!!.postSearchByLocation(latitude, longitude, searchQuery, map, page)

    override fun postSearchByLocation(latitude: Double, longitude: Double, searchQuery: String,
                                      map: String, page: Int, userId: String, token: String)
            = apiService!!.postSearchByLocation(latitude, longitude, userId, searchQuery, token, map, page)

    override fun postSearchByMosque(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int)
            = apiService!!.postSearchByMosque(latitude, longitude, searchQuery, map, page)

    override fun postSearchByMosque(latitude: Double, longitude: Double, searchQuery: String,
                                    map: String, page: Int, userId: String, token: String)
            = apiService!!.postSearchByMosque(latitude, longitude, userId, searchQuery, token, map, page)

    override fun postSearchByUstadz(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int)
            = apiService!!.postSearchByUstadz(latitude, longitude, searchQuery, map, page)

    override fun postSearchByUstadz(latitude: Double, longitude: Double, searchQuery: String,
                                    map: String, page: Int, userId: String, token: String)
            = apiService!!.postSearchByUstadz(latitude, longitude, userId, searchQuery, token, map, page)

    /**
     * Every other argument keeps its position. Only type is changed, so a type of "Ustadz" reaches
     * the service as "ustadz".
     */
    override fun postSearchFilter(latitude: Double, longitude: Double,
                                  searchQuery: String, startDate: String, endDate: String,
                                  searchUstadzQuery: String, searchMosqueQuery: String, searchStartDateQuery: String,
                                  searchEndDateQuery: String, searchLocationQuery: String,
                                  type: String, map: String, page: Int)
            = apiService!!.postSearchFilter(latitude, longitude, searchQuery, startDate, endDate,
            searchUstadzQuery, searchMosqueQuery, searchStartDateQuery, searchEndDateQuery, searchLocationQuery,
            type.toLowerCase(), map, page)

    /**
     * userId and token are moved into the API's positions, after the coordinates and after
     * searchLocationQuery. type is lowercased as above.
     */
    override fun postSearchFilter(latitude: Double, longitude: Double,
                                  searchQuery: String, startDate: String, endDate: String,
                                  searchUstadzQuery: String, searchMosqueQuery: String, searchStartDateQuery: String,
                                  searchEndDateQuery: String, searchLocationQuery: String,
                                  type: String, map: String, page: Int, userId: String, token: String)
            = apiService!!.postSearchFilter(latitude, longitude, userId, searchQuery, startDate, endDate,
            searchUstadzQuery, searchMosqueQuery, searchStartDateQuery, searchEndDateQuery, searchLocationQuery,
            token, type.toLowerCase(), map, page)

    /**
     * Paged by page alone. No query or location is sent.
     */
    override fun getCities(page: Int) = apiService!!.getCities(page)

    override fun getMosque(searchQuery: String, page: Int) = apiService!!.getMosque(searchQuery, page)

    override fun getUstadz(searchQuery: String, page: Int) = apiService!!.getUstadz(searchQuery, page)

    /**
     * The data-source name differs from the service method: this forwards to
     * APIService.getSuggestions with the query and type unchanged.
     */
    override fun getSearchSuggestion(searchQuery: String, type: String) = apiService!!.getSuggestions(searchQuery, type)

    companion object {
        // Holds the cached instance. It stays null until the first getInstance call.
        private var sharedInstance: PribeZaRemoteDataSource? = null
        // The method is synchronized, so concurrent first calls cannot each create and store their
        // own instance. After the first call, the cached object is returned. Calling the public
        // constructor directly still produces separate instances, each with its own APIService.
        @Synchronized
        fun getInstance() = sharedInstance ?: PribeZaRemoteDataSource().also { sharedInstance = it }
    }

}
