/*
 * Supplies the app with one PribeZaDataSource object that passes every request straight to a
 * remote source. Callers normally get it through getInstance in the companion object, which builds
 * it on first use from the remote and local sources' own getInstance calls and then returns that
 * same object each time. The public constructor also lets code build a repository around other
 * source objects. Because the repository adds no operators, caching or mapping, the Flowables it
 * returns carry whatever threading, retry and error behaviour the remote source gives them.
 */
package id.pribeza.android.data.source

import id.pribeza.android.data.BaseModel
import id.pribeza.android.data.CityResultModel
import id.pribeza.android.data.KajianResultModel
import id.pribeza.android.data.MosqueResultModel
import id.pribeza.android.data.SuggestionResultModel
import id.pribeza.android.data.UserResultModel
import id.pribeza.android.data.UstadzResultModel
import id.pribeza.android.data.source.local.PribeZaLocalDataSource
import id.pribeza.android.data.source.remote.PribeZaRemoteDataSource

import io.reactivex.Flowable

/**
 * Implementation that loads data from the remote data source.
 *
 * For simplicity, this is a singleton.
 */

class PribeZaRepository(val remoteDataSource: PribeZaRemoteDataSource,
                            val localDataSource: PribeZaLocalDataSource) : PribeZaDataSource {

    /**
     * Every override forwards its arguments unchanged and in the same order to remoteDataSource,
     * and returns that Flowable as is. Return types are narrowed to non-null, so code typed as
     * PribeZaRepository needs no null check, while code typed as PribeZaDataSource still
     * does.
     */
    override fun getHome(latitude: Double, longitude: Double, limit: Int, page: Int): Flowable<KajianResultModel> {
        return remoteDataSource.getHome(latitude, longitude, limit, page)
    }

    /**
     * Coordinate form with a user: userId sits between longitude and limit, the same order as the
     * interface, and is passed on unchanged.
     */
    override fun getHome(latitude: Double, longitude: Double, userId: String, limit: Int, page: Int): Flowable<KajianResultModel> {
        return remoteDataSource.getHome(latitude, longitude, userId, limit, page)
    }

    /**
     * Paging-only form with no location or user. limit and page are not bounds-checked, so zero or
     * negative values reach the remote source as given.
     */
    override fun getHome(limit: Int, page: Int): Flowable<KajianResultModel> {
        return remoteDataSource.getHome(limit, page)
    }

    /**
     * The location is given as a String instead of coordinates, and the string is forwarded with
     * no trimming or validation.
     */
    override fun getHome(location: String, limit: Int, page: Int): Flowable<KajianResultModel> {
        return remoteDataSource.getHome(location, limit, page)
    }

    override fun getHome(location: String, userId: String, limit: Int, page: Int): Flowable<KajianResultModel> {
        return remoteDataSource.getHome(location, userId, limit, page)
    }

    /**
     * email and password are forwarded as given; this layer does no format checks and does not
     * trim them.
     */
    override fun postLogin(email: String, password: String): Flowable<UserResultModel> {
        return remoteDataSource.postLogin(email, password)
    }

    override fun postSignInWithGoogle(token: String, name: String, email: String): Flowable<UserResultModel> {
        return remoteDataSource.postSignInWithGoogle(token, name, email)
    }

    override fun postRegister(name: String, email: String, password: String, gender: String): Flowable<BaseModel> {
        return remoteDataSource.postRegister(name, email, password, gender)
    }

    /**
     * userId and token stay nullable here, so a caller without stored values can still make this
     * call, and the nulls reach the remote source; what happens then depends on that source.
     */
    override fun getFavorites(userId: String?, token: String?): Flowable<KajianResultModel> {
        return remoteDataSource.getFavorites(userId, token)
    }

    /**
     * kajianItem is handed over as the same Map reference. Nothing here reads, copies or checks
     * it, so its keys must already match what the remote source expects.
     */
    override fun postFavorite(kajianItem: Map<String, Any>, token: String): Flowable<KajianResultModel> {
        return remoteDataSource.postFavorite(kajianItem, token)
    }

    /**
     * Unlike postFavorite, this returns a BaseModel rather than a KajianResultModel.
     */
    override fun deleteFavorite(favoriteId: String, token: String): Flowable<BaseModel> {
        return remoteDataSource.deleteFavorite(favoriteId, token)
    }

    override fun postReminder(kajianItem: Map<String, Any>, token: String): Flowable<KajianResultModel> {
        return remoteDataSource.postReminder(kajianItem, token)
    }

    /**
     * Like getFavorites, this keeps userId and token nullable and forwards nulls unchanged.
     */
    override fun getReminder(userId: String?, token: String?): Flowable<KajianResultModel> {
        return remoteDataSource.getReminder(userId, token)
    }

    override fun deleteReminder(reminderId: String, token: String): Flowable<BaseModel> {
        return remoteDataSource.deleteReminder(reminderId, token)
    }

    /**
     * Base form of the city search. The overload below takes the same first five arguments and
     * adds userId and token after page.
     */
    override fun postSearchByCity(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int): Flowable<KajianResultModel> {
        return remoteDataSource.postSearchByCity(latitude, longitude, searchQuery, map, page)
    }

    override fun postSearchByCity(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel> {
        return remoteDataSource.postSearchByCity(latitude, longitude, searchQuery, map, page, userId, token)
    }

    /**
     * The date search replaces searchQuery with startDate and endDate, both plain Strings. No date
     * format is checked here, and the two can be swapped at a call site without a compile error.
     */
    override fun postSearchByDate(latitude: Double, longitude: Double, startDate: String, endDate: String, map: String, page: Int): Flowable<KajianResultModel> {
        return remoteDataSource.postSearchByDate(latitude, longitude, startDate, endDate, map, page)
    }

    override fun postSearchByDate(latitude: Double, longitude: Double, startDate: String, endDate: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel> {
        return remoteDataSource.postSearchByDate(latitude, longitude, startDate, endDate, map, page, userId, token)
    }

    override fun postSearchByEO(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int): Flowable<KajianResultModel> {
        return remoteDataSource.postSearchByEO(latitude, longitude, searchQuery, map, page)
    }

    override fun postSearchByEO(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel> {
        return remoteDataSource.postSearchByEO(latitude, longitude, searchQuery, map, page, userId, token)
    }

    override fun postSearchByLocation(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int): Flowable<KajianResultModel> {
        return remoteDataSource.postSearchByLocation(latitude, longitude, searchQuery, map, page)
    }

    override fun postSearchByLocation(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel> {
        return remoteDataSource.postSearchByLocation(latitude, longitude, searchQuery, map, page, userId, token)
    }

    override fun postSearchByMosque(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int): Flowable<KajianResultModel> {
        return remoteDataSource.postSearchByMosque(latitude, longitude, searchQuery, map, page)
    }

    override fun postSearchByMosque(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel> {
        return remoteDataSource.postSearchByMosque(latitude, longitude, searchQuery, map, page, userId, token)
    }

    override fun postSearchByUstadz(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int): Flowable<KajianResultModel> {
        return remoteDataSource.postSearchByUstadz(latitude, longitude, searchQuery, map, page)
    }

    override fun postSearchByUstadz(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel> {
        return remoteDataSource.postSearchByUstadz(latitude, longitude, searchQuery, map, page, userId, token)

    }

    /**
     * Ten String parameters in a row, from searchQuery to map, are forwarded in the same order, so
     * any two can be swapped at a call site without a type error; named arguments keep callers
     * aligned. startDate and endDate and the searchStartDateQuery and searchEndDateQuery pair are
     * separate parameters, and both pairs are passed through.
     */
    override fun postSearchFilter(latitude: Double, longitude: Double, searchQuery: String, startDate: String, endDate: String, searchUstadzQuery: String, searchMosqueQuery: String, searchStartDateQuery: String, searchEndDateQuery: String, searchLocationQuery: String, type: String, map: String, page: Int): Flowable<KajianResultModel> {
        return remoteDataSource.postSearchFilter(latitude, longitude, searchQuery, startDate, endDate, searchUstadzQuery, searchMosqueQuery, searchStartDateQuery, searchEndDateQuery, searchLocationQuery, type, map, page)
    }

    override fun postSearchFilter(latitude: Double, longitude: Double, searchQuery: String, startDate: String, endDate: String, searchUstadzQuery: String, searchMosqueQuery: String, searchStartDateQuery: String, searchEndDateQuery: String, searchLocationQuery: String, type: String, map: String, page: Int, userId: String, token: String): Flowable<KajianResultModel> {
        // This takes the same thirteen parameters as the base form, then userId and token after
        // page, for fifteen in all. The shared thirteen must stay in the same order as in the base
        // form.
        return remoteDataSource.postSearchFilter(latitude, longitude, searchQuery, startDate, endDate, searchUstadzQuery, searchMosqueQuery, searchStartDateQuery, searchEndDateQuery, searchLocationQuery, type, map, page, userId, token)
    }

    /**
     * Only a page number is sent; there is no search argument for cities, unlike getMosque and
     * getUstadz.
     */
    override fun getCities(page: Int): Flowable<CityResultModel> {
        return remoteDataSource.getCities(page)
    }

    override fun getMosque(searchQuery: String, page: Int): Flowable<MosqueResultModel> {
        return remoteDataSource.getMosque(searchQuery, page)
    }

    override fun getUstadz(searchQuery: String, page: Int): Flowable<UstadzResultModel> {
        return remoteDataSource.getUstadz(searchQuery, page)
    }

    /**
     * There is no page argument, unlike the other lookups. type is a free String, so any value
     * compiles and is passed on unchecked.
     */
    override fun getSearchSuggestion(searchQuery: String, type: String): Flowable<SuggestionResultModel> {
        return remoteDataSource.getSearchSuggestion(searchQuery, type)
    }


    companion object {

        /**
         * Holds the shared repository. It starts as null and is only ever assigned a non-null
         * value in getInstance, so once set it is never cleared here.
         */
        private var INSTANCE: PribeZaRepository? = null

        fun getInstance(): PribeZaRepository {
            if (INSTANCE == null) {
                // The first call builds the repository and fetches both source singletons at that
                // moment, so those sources must be ready to be created by then.
                INSTANCE = PribeZaRepository(PribeZaRemoteDataSource.getInstance(), PribeZaLocalDataSource.getInstance())
            }

            // INSTANCE is non-null on this path, because it was either already set or assigned
            // just above, so the !! does not throw.
            return INSTANCE!!
        }
    }
}
