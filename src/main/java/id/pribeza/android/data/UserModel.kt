/*
 * Gson fills one user record; email, gender and token use their own property names as JSON keys.
 */
package id.pribeza.android.data

import com.google.gson.annotations.SerializedName

data class UserModel(
    @SerializedName("id_user")
    val userId: String,
    @SerializedName("nama")
    val name: String,
    val email: String,
    val gender: String,
    val token: String
)
