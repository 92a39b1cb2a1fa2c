/*
 * Pairs a latitude and longitude as a value type, with no JSON key mappings.
 */
package id.pribeza.android.data

data class LocationModel(
        val latitude: Double,
        val longitude: Double
)
