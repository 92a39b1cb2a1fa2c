/*
 * Gson-mapped paged city reply with a status code, a message, the next page number and a list of
 * CityModel entries.
 */
package id.pribeza.android.data

import com.google.gson.annotations.SerializedName

data class CityResultModel(
        @SerializedName("status_code")
        val statusCode: Int,
        @SerializedName("messages")
        val message: String,
        @SerializedName("next_page")
        val nextPage: Int,
        @SerializedName("results")
        val results: List<CityModel>
    )
