/*
 * Gson-mapped API reply holding a status code and the JSON "messages" text.
 */
package id.pribeza.android.data

import com.google.gson.annotations.SerializedName

data class BaseModel(
        @SerializedName("status_code")
        val statusCode: Int,
        @SerializedName("messages")
        val message: String
    )
