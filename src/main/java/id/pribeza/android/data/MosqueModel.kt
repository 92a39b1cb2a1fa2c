/*
 * Holds one mosque decoded from JSON, mapping keys such as id_masjid and foto_masjid to English
 * property names.
 */
package id.pribeza.android.data

import com.google.gson.annotations.SerializedName

data class MosqueModel(
    @SerializedName("id_masjid")
    val id: String,

    @SerializedName("nama_masjid")
    val name: String,

    @SerializedName("alamat_masjid")
    val address: String,

    @SerializedName("foto_masjid")
    val photo: String
)
