/*
 * Declares the operations a data source must offer: home listings, login, Google sign-in and
 * registration, adding, listing and removing favorites and reminders, several kinds of search, and
 * lookups of cities, mosques, ustadz and search suggestions. Each method returns an RxJava
 * Flowable of a result model, declared nullable, so code that holds only this interface has to
 * handle a null return as well as stream errors. Each search call comes in two forms: a base form
 * ending in map and page, and a form that adds userId and token after page while keeping the
 * leading parameters in the same order. getFavorites and getReminder take a nullable userId and
 * token, while every other token parameter is non-null.
 */
package id.pribeza.android.data.source

import id.pribeza.android.data.BaseModel
import id.pribeza.android.data.CityResultModel
import id.pribeza.android.data.KajianResultModel
import id.pribeza.android.data.MosqueResultModel
import id.pribeza.android.data.SuggestionResultModel
import id.pribeza.android.data.UserResultModel
import id.pribeza.android.data.UstadzResultModel

import io.reactivex.Flowable

/**
 * Interface to load data from the data layer.
 */
interface PribeZaDataSource {

    /**
     * The five getHome overloads are told apart only by parameter types and count: (Double,
     * Double, Int, Int), (Double, Double, String, Int, Int), (Int, Int), (String, Int, Int) and
     * (String, String, Int, Int). A call with a String first therefore resolves to a location
     * form, and a call with two Doubles first resolves to a coordinate form. Adding another
     * overload with one of these type shapes would not compile. In both families the userId form
     * puts the user id just before limit, not at the end as the search methods do.
     */
    fun getHome(latitude: Double, longitude: Double, limit: Int, page: Int) : Flowable<KajianResultModel>?

    fun getHome(latitude: Double, longitude: Double, userId: String, limit: Int, page: Int) : Flowable<KajianResultModel>?

    fun getHome(limit: Int, page: Int) : Flowable<KajianResultModel>?

    fun getHome(location: String, limit: Int, page: Int) : Flowable<KajianResultModel>?

    fun getHome(location: String, userId: String, limit: Int, page: Int) : Flowable<KajianResultModel>?

    fun postLogin(email: String, password: String) : Flowable<UserResultModel>?

    fun postSignInWithGoogle(token: String, name: String, email: String) : Flowable<UserResultModel>?

    fun postRegister(name: String, email: String, password: String, gender: String) : Flowable<BaseModel>?

    fun getFavorites(userId: String?, token: String?) : Flowable<KajianResultModel>?

    fun postFavorite(kajianItem: Map<String, Any>, token: String) : Flowable<KajianResultModel>?

    fun deleteFavorite(favoriteId: String, token: String) : Flowable<BaseModel>?

    fun postReminder(kajianItem: Map<String, Any>, token: String) : Flowable<KajianResultModel>?

    fun getReminder(userId: String?, token: String?) : Flowable<KajianResultModel>?

    fun deleteReminder(reminderId: String, token: String) : Flowable<BaseModel>?

    fun postSearchByCity(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int) : Flowable<KajianResultModel>?

    fun postSearchByCity(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String) : Flowable<KajianResultModel>?

    fun postSearchByDate(latitude: Double, longitude: Double, startDate: String, endDate: String, map: String, page: Int) : Flowable<KajianResultModel>?

    fun postSearchByDate(latitude: Double, longitude: Double, startDate: String, endDate: String, map: String, page: Int, userId: String, token: String) : Flowable<KajianResultModel>?

    fun postSearchByEO(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int) : Flowable<KajianResultModel>?

    fun postSearchByEO(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String) : Flowable<KajianResultModel>?

    fun postSearchByLocation(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int) : Flowable<KajianResultModel>?

    fun postSearchByLocation(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String) : Flowable<KajianResultModel>?

    fun postSearchByMosque(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int) : Flowable<KajianResultModel>?

    fun postSearchByMosque(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String) : Flowable<KajianResultModel>?

    fun postSearchByUstadz(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int) : Flowable<KajianResultModel>?

    fun postSearchByUstadz(latitude: Double, longitude: Double, searchQuery: String, map: String, page: Int, userId: String, token: String) : Flowable<KajianResultModel>?

    fun postSearchFilter(latitude: Double, longitude: Double, searchQuery: String, startDate: String, endDate: String, searchUstadzQuery: String,
                         searchMosqueQuery: String, searchStartDateQuery: String, searchEndDateQuery: String, searchLocationQuery: String,
                         type: String, map: String, page: Int) : Flowable<KajianResultModel>?

    fun postSearchFilter(latitude: Double, longitude: Double, searchQuery: String, startDate: String, endDate: String, searchUstadzQuery: String,
                         searchMosqueQuery: String, searchStartDateQuery: String, searchEndDateQuery: String, searchLocationQuery: String,
                         type: String, map: String, page: Int, userId: String, token: String) : Flowable<KajianResultModel>?

    fun getCities(page: Int) : Flowable<CityResultModel>?

    fun getMosque(searchQuery: String, page: Int) : Flowable<MosqueResultModel>?

    fun getUstadz(searchQuery: String, page: Int) : Flowable<UstadzResultModel>?

    fun getSearchSuggestion(searchQuery: String, type: String) : Flowable<SuggestionResultModel>?
}
