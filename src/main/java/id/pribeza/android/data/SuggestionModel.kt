/*
 * Gson fills one suggestion, reading id by its own name and the other three fields from renamed
 * keys.
 */
package id.pribeza.android.data

import com.google.gson.annotations.SerializedName

data class SuggestionModel(
    val id: String,
    @SerializedName("nama")
    val content: String,
    @SerializedName("detail")
    val subContent: String,
    @SerializedName("type")
    val type: String
)
