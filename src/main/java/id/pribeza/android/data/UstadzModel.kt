/*
 * Gson fills one ustadz record from JSON, mapping each of its five properties from a differently
 * named key.
 */
package id.pribeza.android.data

import com.google.gson.annotations.SerializedName

data class UstadzModel(
    @SerializedName("id_ustadz")
    val id: String,
    @SerializedName("nama_ustadz")
    val name: String,
    @SerializedName("foto_ustadz")
    val avatar: String,
    @SerializedName("alamat_instagram")
    val instagramURL: String,
    @SerializedName("alamat_facebook")
    val facebookURL: String
)
