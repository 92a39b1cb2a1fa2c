/*
 * Has the same envelope as MosqueResultModel: status code, message and next page number, with a
 * list of UstadzModel results.
 */
package id.pribeza.android.data

import com.google.gson.annotations.SerializedName

data class UstadzResultModel(
    @SerializedName("status_code")
    val statusCode: Int,
    @SerializedName("messages")
    val message: String,
    @SerializedName("next_page")
    val nextPage: Int,
    @SerializedName("results")
    val results: List<UstadzModel>
)
