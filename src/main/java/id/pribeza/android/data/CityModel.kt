/*
 * Gson-mapped city entry whose city field is filled from the JSON key "kota".
 */
package id.pribeza.android.data

import com.google.gson.annotations.SerializedName

data class CityModel(
        @SerializedName("kota")
        val city: String
    )
