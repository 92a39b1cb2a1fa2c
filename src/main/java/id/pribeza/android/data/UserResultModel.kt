/*
 * Wraps one UserModel, read from the key result, beside the status code and message.
 */
package id.pribeza.android.data

import com.google.gson.annotations.SerializedName

data class UserResultModel(
    @SerializedName("status_code")
    val statusCode: Int,
    @SerializedName("messages")
    val message: String,
    val result: UserModel
)
