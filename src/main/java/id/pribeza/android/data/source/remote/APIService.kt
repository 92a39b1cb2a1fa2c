/*
 * Declares the app's HTTP endpoints as a Retrofit interface and builds a ready-to-use client for
 * them. Each method describes one request by its annotations: coordinates and ids fill path
 * segments, search terms and credentials go in form fields or query parameters, and the JSON reply
 * is parsed into a model type wrapped in an RxJava2 Flowable. Most kajian searches come in two
 * overloads: one without a user, and one that adds the user id as the last path segment plus a
 * token query parameter. Factory.create() ties the pieces together with timeouts, the Gson
 * converter, the Rx call adapter and the base URL from AppConstant.
 */
package id.pribeza.android.data.source.remote

import id.pribeza.android.data.BaseModel
import id.pribeza.android.data.CityResultModel
import id.pribeza.android.data.KajianResultModel
import id.pribeza.android.data.MosqueResultModel
import id.pribeza.android.data.SuggestionResultModel
import id.pribeza.android.data.UserResultModel
import id.pribeza.android.data.UstadzResultModel
import id.pribeza.android.util.AppConstant

import io.reactivex.Flowable

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime, so callers obtain an instance only through
 * Factory.create().
 */
interface APIService {

    /**
     * Doubles in path segments are written with their toString form, so latitude -6.2 and
     * longitude 106.8 give the path kajian/date/-6.2/106.8. The date range goes in the form body,
     * while map and page stay in the URL.
     */
    @FormUrlEncoded
    @POST("kajian/date/{latitude}/{longitude}")
    fun postSearchByDate(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Field("start_date")
        startDate: String,
        @Field("end_date")
        endDate: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * Same request as the anonymous date search, with the user id appended to the path and the
     * token sent as a query parameter rather than in the form body.
     */
    @FormUrlEncoded
    @POST("kajian/date/{latitude}/{longitude}/{id}")
    fun postSearchByDate(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Path("id")
        userId: String,
        @Field("start_date")
        startDate: String,
        @Field("end_date")
        endDate: String,
        @Query(
            value = "token"
        )
        token: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * The broadest search. The free-text q, the plain date range, a separate pair of filter dates
     * and the ustadz, masjid and lokasi filters all travel as form fields, and type selects the
     * kind of search through the query string. Every field is a non-null String, so callers must
     * pass a value for each, even when that filter is not in use.
     */
    @FormUrlEncoded
    @POST("kajian/search/filter/{latitude}/{longitude}")
    fun postSearchFilter(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Field("q")
        searchQuery: String,
        @Field("start_date")
        startDate: String,
        @Field("end_date")
        endDate: String,
        @Field("ustadz")
        searchUstadzQuery: String,
        @Field("masjid")
        searchMosqueQuery: String,
        @Field("start_date_filter")
        searchStartDateQuery: String,
        @Field("end_date_filter")
        searchEndDateQuery: String,
        @Field("lokasi")
        searchLocationQuery: String,
        @Query(
            value = "type"
        )
        type: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * Signed-in variant of the filter search; the parameter order differs from the anonymous one
     * only by userId after the coordinates and token before type.
     */
    @FormUrlEncoded
    @POST("kajian/search/filter/{latitude}/{longitude}/{id}")
    fun postSearchFilter(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Path("id")
        userId: String,
        @Field("q")
        searchQuery: String,
        @Field("start_date")
        startDate: String,
        @Field("end_date")
        endDate: String,
        @Field("ustadz")
        searchUstadzQuery: String,
        @Field("masjid")
        searchMosqueQuery: String,
        @Field("start_date_filter")
        searchStartDateQuery: String,
        @Field("end_date_filter")
        searchEndDateQuery: String,
        @Field("lokasi")
        searchLocationQuery: String,
        @Query(
            value = "token"
        )
        token: String,
        @Query(
            value = "type"
        )
        type: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * Mosque search sends its term as q. Location and city searches use the same path layout but
     * name their form fields lokasi and kota.
     */
    @FormUrlEncoded
    @POST("kajian/masjid/{latitude}/{longitude}")
    fun postSearchByMosque(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Field("q")
        searchQuery: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * Signed-in mosque search: userId is added as the final path segment and token is sent as a
     * query parameter.
     */
    @FormUrlEncoded
    @POST("kajian/masjid/{latitude}/{longitude}/{id}")
    fun postSearchByMosque(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Path("id")
        userId: String,
        @Field("q")
        searchQuery: String,
        @Query(
            value = "token"
        )
        token: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * The term is posted under the field name lokasi, not q, so the server reads it differently
     * from the mosque and EO searches.
     */
    @FormUrlEncoded
    @POST("kajian/lokasi/{latitude}/{longitude}")
    fun postSearchByLocation(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Field("lokasi")
        searchQuery: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    @FormUrlEncoded
    @POST("kajian/lokasi/{latitude}/{longitude}/{id}")
    fun postSearchByLocation(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Path("id")
        userId: String,
        @Field("lokasi")
        searchQuery: String,
        @Query(
            value = "token"
        )
        token: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * EO search follows the same request shape as the mosque search; only the path segment after
     * kajian differs.
     */
    @FormUrlEncoded
    @POST("kajian/eo/{latitude}/{longitude}")
    fun postSearchByEO(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Field("q")
        searchQuery: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    @FormUrlEncoded
    @POST("kajian/eo/{latitude}/{longitude}/{id}")
    fun postSearchByEO(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Path("id")
        userId: String,
        @Field("q")
        searchQuery: String,
        @Query(
            value = "token"
        )
        token: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    @FormUrlEncoded
    @POST("kajian/ustadz/{latitude}/{longitude}")
    fun postSearchByUstadz(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Field("q")
        searchQuery: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * The signed-in ustadz search follows the same pattern of user id in the path and token in the
     * query.
     */
    @FormUrlEncoded
    @POST("kajian/ustadz/{latitude}/{longitude}/{id}")
    fun postSearchByUstadz(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Path("id")
        userId: String,
        @Field("q")
        searchQuery: String,
        @Query(
            value = "token"
        )
        token: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * The city name is posted under the field kota.
     */
    @FormUrlEncoded
    @POST("kajian/kota/{latitude}/{longitude}")
    fun postSearchByCity(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Field("kota")
        searchQuery: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    @FormUrlEncoded
    @POST("kajian/kota/{latitude}/{longitude}/{id}")
    fun postSearchByCity(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Path("id")
        userId: String,
        @Field("kota")
        searchQuery: String,
        @Query(
            value = "token"
        )
        token: String,
        @Query(
            value = "map"
        )
        map: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * Cities are paged only; this GET carries no search term or coordinates.
     */
    @GET("kota")
    fun getCities(
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<CityResultModel>

    /**
     * A plain GET, so the search term is sent in the URL query rather than a form body.
     */
    @GET("ustadz")
    fun getUstadz(
        @Query(
            value = "q"
        )
        searchQuery: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<UstadzResultModel>

    @GET("masjid")
    fun getMosque(
        @Query(
            value = "q"
        )
        searchQuery: String,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<MosqueResultModel>

    /**
     * Feeds suggestions as the user types; type tells the server which kind of entity to suggest,
     * and there is no paging.
     */
    @GET("search")
    fun getSuggestions(
        @Query(
            value = "q"
        )
        searchQuery: String,
        @Query(
            value = "type"
        )
        type: String
    ): Flowable<SuggestionResultModel>

    /**
     * Registration returns only the base model, while login and Google sign-in return a user
     * model.
     */
    @FormUrlEncoded
    @POST("register")
    fun postRegister(
        @Field("nama")
        name: String,
        @Field("email")
        email: String,
        @Field("password")
        password: String,
        @Field("gender")
        gender: String
    ): Flowable<BaseModel>

    /**
     * The Google token is posted as a form field here, whereas the other authenticated calls pass
     * the token as a query parameter.
     */
    @FormUrlEncoded
    @POST("oauth")
    fun postSignInWithGoogle(
        @Field("token")
        token: String,
        @Field("nama")
        name: String,
        @Field("email")
        email: String
    ): Flowable<UserResultModel>

    @FormUrlEncoded
    @POST("login")
    fun postLogin(
        @Field("email")
        email: String,
        @Field("password")
        password: String
    ): Flowable<UserResultModel>

    /**
     * getHome has five overloads, which differ only in how location and user are put into the URL.
     * Retrofit picks the overload from the argument types at compile time.
     */
    @GET("kajian/home/{latitude}/{longitude}")
    fun getHome(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Query(
            value = "limit"
        )
        limit: Int,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * The user id fills a path segment here, and unlike the signed-in search overloads, no token
     * is sent.
     */
    @GET("kajian/home/{latitude}/{longitude}/{id}")
    fun getHome(
        @Path("latitude")
        latitude: Double,

        @Path("longitude")
        longitude: Double,

        @Path("id")
        userId: String,
        @Query(
            value = "limit"
        )
        limit: Int,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * A single string fills the location segment. Retrofit percent-encodes path values by default,
     * so a slash inside the string is encoded rather than creating an extra segment.
     */
    @GET("kajian/home/{location}")
    fun getHome(
        @Path("location")
        latitude: String,
        @Query(
            value = "limit"
        )
        limit: Int,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * Same path as the string-location overload; the user is identified by the id_users query
     * parameter instead of a path segment.
     */
    @GET("kajian/home/{location}")
    fun getHome(
        @Path("location")
        latitude: String,
        @Query(
            value = "id_users"
        )
        userId: String,
        @Query(
            value = "limit"
        )
        limit: Int,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * Requests the home list with no location at all, paged by limit and page.
     */
    @GET("kajian/home")
    fun getHome(
        @Query(
            value = "limit"
        )
        limit: Int,
        @Query(
            value = "page"
        )
        page: Int
    ): Flowable<KajianResultModel>

    /**
     * Favorites and reminders are listed with both the user id and the token in the query string.
     */
    @GET("favorites")
    fun getFavorites(
        @Query(
            value = "id_users"
        )
        userId: String,
        @Query(
            value = "token"
        )
        token: String
    ): Flowable<KajianResultModel>

    /**
     * The caller builds the RequestBody, and Retrofit sends it unchanged because no converter is
     * needed for a raw body. The Headers annotation marks the request as JSON.
     */
    @Headers(value = ["Content-Type: application/json"])
    @POST("favorites/tambah")
    fun postFavorite(
        @Query(
            value = "token"
        )
        token: String,
        @Body params: RequestBody
    ): Flowable<KajianResultModel>

    /**
     * Removal is requested with a GET, and the id goes in the path; the reply is only the base
     * model.
     */
    @GET("favorites/hapus/{favorite_id}")
    fun deleteFavorite(
        @Path("favorite_id")
        favoriteId: String,
        @Query(
            value = "token"
        )
        token: String
    ): Flowable<BaseModel>

    /**
     * Reminders use the calendar endpoints and return the same kajian result model as favorites.
     */
    @GET("calendar")
    fun getReminder(
        @Query(
            value = "id_users"
        )
        userId: String,
        @Query(
            value = "token"
        )
        token: String
    ): Flowable<KajianResultModel>

    /**
     * Reminder removal mirrors favorite removal: a GET with the id in the path and the token in
     * the query.
     */
    @GET("calendar/hapus/{reminder_id}")
    fun deleteReminder(
        @Path("reminder_id")
        reminderId: String,
        @Query(
            value = "token"
        )
        token: String
    ): Flowable<BaseModel>

    /**
     * Adding a reminder takes a caller-built JSON body, in the same way as postFavorite.
     */
    @Headers(value = ["Content-Type: application/json"])
    @POST("calendar/tambah")
    fun postReminder(
        @Query(
            value = "token"
        )
        token: String,
        @Body params: RequestBody
    ): Flowable<KajianResultModel>

    /**
     * Nested object, so callers write APIService.Factory.create().
     */
    object Factory {

        // Each call builds a fresh OkHttp client and a fresh Retrofit instance, so callers that
        // reuse one returned service avoid setting up duplicate clients.
        fun create(): APIService {
            val logging = HttpLoggingInterceptor()
            // Requests carry passwords and tokens, so nothing of them is logged
            logging.level = HttpLoggingInterceptor.Level.NONE
            // The base client exists only to supply a builder; the configured client is the one
            // produced by build() below.
            val httpClient = OkHttpClient()
            val builder = httpClient.newBuilder()
            // A reply that stays silent for more than 20 seconds, or a connect or write that takes
            // over 10, ends in an IOException. That error reaches subscribers through the
            // Flowable's onError.
            builder.readTimeout(20, TimeUnit.SECONDS)
            builder.connectTimeout(10, TimeUnit.SECONDS)
            builder.writeTimeout(10, TimeUnit.SECONDS)
            // Registered as an application interceptor, so it sees each call once, whatever the
            // redirects or retries below it.
            builder.addInterceptor(logging)
            val client = builder.build()
            // Retrofit requires the base URL to end with a slash; otherwise build() throws, and
            // the relative paths above would not resolve. RxJava2CallAdapterFactory.create() makes
            // each Flowable run its request on the thread that subscribes, so callers choose the
            // thread with subscribeOn.
            return Retrofit.Builder()
                .baseUrl(AppConstant.URL.BASE_API_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(APIService::class.java)
        }
    }
}
