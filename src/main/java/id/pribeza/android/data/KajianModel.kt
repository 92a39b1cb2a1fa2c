/*
 * Holds one kajian event decoded from JSON. Each @SerializedName maps a JSON key to a property,
 * and ustadz nests a list of UstadzModel records. Only the four favorite and reminder fields are
 * var, so they can be changed after decoding.
 */
package id.pribeza.android.data

import com.google.gson.annotations.SerializedName

/**
 * The longitude property reads the JSON key longtitude, so the key must keep that spelling for the
 * value to be filled. isFavorited and isReminderActive hold Int values, not Boolean.
 */
data class KajianModel(
    @SerializedName("id_kajian")
    val id: String,

    @SerializedName("nama_kajian")
    val name: String,

    @SerializedName("keterangan")
    val information: String,

    @SerializedName("tanggal_event")
    val date: String,

    @SerializedName("jam_kajian")
    val time: String,

    @SerializedName("event_organizer")
    val eventOrganizer: String,

    @SerializedName("gambar_poster")
    val poster: String,

    @SerializedName("nama_masjid")
    val mosqueName: String,

    @SerializedName("alamat_masjid")
    val mosqueAddress: String,

    @SerializedName("kota")
    val city: String,

    @SerializedName("nama_daerah")
    val region: String,

    @SerializedName("ustadz")
    val ustadz: List<UstadzModel>,

    @SerializedName("latitude")
    val latitude: Double,

    @SerializedName("longtitude")
    val longitude: Double,

    @SerializedName("distance")
    val distance: Double,

    @SerializedName("alamat_gmaps")
    val mapsURL: String?,

    @SerializedName("updated_at")
    val lastUpdate: String,

    @SerializedName("id_favorites")
    var favoriteId: String?,

    @SerializedName("is_favorites")
    var isFavorited: Int,

    @SerializedName("calendar_event_id")
    var reminderId: String?,

    @SerializedName("is_calendar")
    var isReminderActive: Int
)
