/*
 * Answers every query in the PribeZaDataSource contract with a null stream instead of a Flowable.
 * That covers kajian listings, searches, suggestions, login and registration, favorites and
 * reminders. No method reads its arguments or holds state, so the result is the same for any
 * input. One shared instance is handed out through a synchronized lazy getter in the companion
 * object. Callers that receive this source must check for null before subscribing, since every
 * declared Flowable type is nullable.
 */
package id.pribeza.android.data.source.local

import id.pribeza.android.data.BaseModel
import id.pribeza.android.data.CityResultModel
import id.pribeza.android.data.KajianResultModel
import id.pribeza.android.data.MosqueResultModel
import id.pribeza.android.data.SuggestionResultModel
import id.pribeza.android.data.UserResultModel
import id.pribeza.android.data.UstadzResultModel
import id.pribeza.android.data.source.PribeZaDataSource

import io.reactivex.Flowable

/**
 * Implements the whole interface with expression bodies, so every override is a single null result
 * and no Rx stream or subscription is ever created here.
 */
class PribeZaLocalDataSource : PribeZaDataSource {

    /**
     * Returns null whatever searchQuery and type hold, including empty strings.
     */
    override fun getSearchSuggestion(searchQuery: String, type: String): Flowable<SuggestionResultModel>? = null

    /**
     * Every getHome overload returns null, whether it takes only paging, coordinates, a location
     * name or a userId, so a caller cannot tell these cases apart by the result.
     */
    override fun getHome(limit: Int, page: Int): Flowable<KajianResultModel>? = null

    override fun getHome(latitude: Double, longitude: Double, limit: Int, page: Int): Flowable<KajianResultModel>? = null

    override fun getHome(latitude: Double, longitude: Double, userId: String, limit: Int, page: Int): Flowable<KajianResultModel>? = null

    override fun getHome(location: String, limit: Int, page: Int): Flowable<KajianResultModel>? = null

    override fun getHome(location: String, userId: String, limit: Int, page: Int): Flowable<KajianResultModel>? = null

    override fun getUstadz(searchQuery: String, page: Int): Flowable<UstadzResultModel>? = null

    override fun getMosque(searchQuery: String, page: Int): Flowable<MosqueResultModel>? = null

    override fun getCities(page: Int): Flowable<CityResultModel>? = null

    /**
     * The search overloads that also take userId and token return null just like their shorter
     * counterparts, and the token is never read or checked here.
     */
    override fun postSearchByDate(latitude: Double, longitude: Double, startDate: String, endDate: String, map: String, page: Int): Flowable<KajianResultModel>? = null

    override fun postSearchByDate(latitude: Double, longitude: Double, startDate: String, endDate: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel>? = null

    override fun postSearchByUstadz(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int): Flowable<KajianResultModel>? = null

    override fun postSearchByUstadz(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel>? = null

    override fun postSearchByMosque(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int): Flowable<KajianResultModel>? = null

    override fun postSearchByMosque(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel>? = null

    override fun postSearchByCity(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int): Flowable<KajianResultModel>? = null

    override fun postSearchByCity(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel>? = null

    override fun postSearchByLocation(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int): Flowable<KajianResultModel>? = null

    override fun postSearchByLocation(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel>? = null

    override fun postSearchByEO(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int): Flowable<KajianResultModel>? = null

    override fun postSearchByEO(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel>? = null

    /**
     * Both postSearchFilter variants accept thirteen or fifteen arguments yet ignore all of them
     * and return null.
     */
    override fun postSearchFilter(latitude: Double, longitude: Double, searchQuery: String, startDate: String, endDate: String,
                         searchUstadzQuery: String, searchMosqueQuery: String, searchStartDateQuery: String, searchEndDateQuery: String, searchLocationQuery: String, type: String, map: String, page: Int): Flowable<KajianResultModel>? = null

    override fun postSearchFilter(latitude: Double, longitude: Double, searchQuery: String, startDate: String, endDate: String,
                         searchUstadzQuery: String, searchMosqueQuery: String, searchStartDateQuery: String, searchEndDateQuery: String, searchLocationQuery: String, type: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel>? = null

    /**
     * Login, registration and Google sign-in all give null, so no user or BaseModel is ever
     * produced from this source.
     */
    override fun postLogin(email: String, password: String): Flowable<UserResultModel>? = null

    override fun postRegister(name: String, email: String, password: String, gender: String): Flowable<BaseModel>? = null

    override fun postSignInWithGoogle(token: String, name: String, email: String): Flowable<UserResultModel>? = null

    /**
     * userId and token are nullable here, unlike in the post and delete calls, but null and
     * non-null values lead to the same null result.
     */
    override fun getFavorites(userId: String?, token: String?): Flowable<KajianResultModel>? = null

    override fun postFavorite(kajianItem: Map<String, Any>, token: String): Flowable<KajianResultModel>? = null

    override fun deleteFavorite(favoriteId: String, token: String): Flowable<BaseModel>? = null

    override fun getReminder(userId: String?, token: String?): Flowable<KajianResultModel>? = null

    override fun postReminder(kajianItem: Map<String, Any>, token: String): Flowable<KajianResultModel>? = null

    override fun deleteReminder(reminderId: String, token: String): Flowable<BaseModel>? = null

    companion object {
        /**
         * Holds the lazily created singleton; it stays null until the first getInstance call and
         * is never reset afterwards.
         */
        private var INSTANCE: PribeZaLocalDataSource? = null

        /**
         * Synchronized on the companion object, so two threads calling at once cannot both see
         * null and build separate instances.
         */
        @Synchronized
        fun getInstance(): PribeZaLocalDataSource {
            if (INSTANCE == null) {
                INSTANCE = PribeZaLocalDataSource()
            }
            // The non-null assertion cannot throw here, because the branch above has just assigned
            // INSTANCE whenever it was null.
            return INSTANCE!!
        }
    }
}
