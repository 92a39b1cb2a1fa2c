/*
 * Wraps one page of kajian results: status, message, next page number, current city, and two
 * KajianModel lists.
 */
package id.pribeza.android.data

import com.google.gson.annotations.SerializedName

/**
 * This is a plain class, not a data class, so equals compares references.
 */
class KajianResultModel(
    @SerializedName("status_code")
    val statusCode: Int,

    @SerializedName("messages")
    val message: String,

    @SerializedName("next_page")
    val nextPage: Int,

    @SerializedName("current_city")
    val city: String,

    @SerializedName("results")
    val results: List<KajianModel>,

    @SerializedName("suggest_nearest")
    val resultsNearest: List<KajianModel>
)
