/*
 * Converts a date string between two patterns, parsing with English names and formatting in
 * Indonesian, with "Minggu" in the result replaced by "Ahad".
 */
package id.pribeza.android.util

import java.text.SimpleDateFormat
import java.util.Locale

object DateUtils {
    fun convertDate(dateIn: String, fromFormat: String, toFormat: String): String {
        val locale = Locale("in", "ID")
        val inputFormat = SimpleDateFormat(fromFormat, Locale.ENGLISH)
        val outputFormat = SimpleDateFormat(toFormat, locale)
        // Throws ParseException when the start of dateIn does not match fromFormat.
        val date = inputFormat.parse(dateIn)
        val outputDate = outputFormat.format(date)

        return if (outputDate.contains("Minggu")) {
            outputDate.replace("Minggu", "Ahad")
        } else {
            outputDate
        }
    }
}
