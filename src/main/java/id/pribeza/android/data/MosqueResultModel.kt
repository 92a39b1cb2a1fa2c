/*
 * Gson fills this mosque list response with a status code, a message, a next page number and
 * MosqueModel results.
 */
package id.pribeza.android.data

import com.google.gson.annotations.SerializedName

data class MosqueResultModel(
    @SerializedName("status_code")
    val statusCode: Int,
    @SerializedName("messages")
    val message: String,
    @SerializedName("next_page")
    val nextPage: Int,
    @SerializedName("results")
    val results: List<MosqueModel>
)
