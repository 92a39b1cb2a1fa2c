/*
 * Reads and writes the user's chosen city and coordinates in the private "key-location"
 * preferences file. Getters fall back to fixed defaults when nothing is stored. Coordinates are
 * kept as strings and parsed to Double only when read.
 */
package id.pribeza.android.util

import android.content.Context
import android.content.Context.MODE_PRIVATE

object LocationPreferenceUtils {

    fun getCity(context: Context): String =
            context.getSharedPreferences("key-location", MODE_PRIVATE)
                    .getString("location-city-preference", "Kota Bandung")

    fun getLatitude(context: Context) =
            context.getSharedPreferences("key-location", MODE_PRIVATE)
                    .getString("location-latitude-preference", " -6.914744")
                    .toDouble()

    fun getLongitude(context: Context) =
            context.getSharedPreferences("key-location", MODE_PRIVATE)
                    .getString("location-longitude-preference", "107.609810")
                    .toDouble()

    fun saveCity(context: Context, city: String): Boolean {
        val sharedPreferences = context.getSharedPreferences("key-location", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("location-city-preference", city)
        editor.apply()
        return true
    }

    /**
     * Both coordinates go through one editor, so they are written together; apply() writes
     * asynchronously and true is returned without waiting.
     */
    fun saveLocation(context: Context, latitude: String, longitude: String): Boolean {
        val sharedPreferences = context.getSharedPreferences("key-location", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("location-latitude-preference", latitude)
        editor.putString("location-longitude-preference", longitude)
        editor.apply()
        return true
    }
}
