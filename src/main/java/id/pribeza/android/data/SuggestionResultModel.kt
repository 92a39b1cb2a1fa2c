package id.pribeza.android.data

import com.google.gson.annotations.SerializedName

/**
 * Wraps a suggestion response; as a plain class rather than a data class, it gets no generated
 * equals or copy.
 */
class SuggestionResultModel(
    @SerializedName("status_code")
    val statusCode: Int,
    @SerializedName("messages")
    val message: String,
    @SerializedName("results")
    val results: List<SuggestionModel>
)
