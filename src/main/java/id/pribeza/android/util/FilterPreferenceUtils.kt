/*
 * Stores one search filter in the private preference file named KEY_FILTER and reads its parts
 * back. saveFilter writes all five fields and sets a status flag to true; isFilterApplied reports
 * that flag, and deleteFilter clears the whole file, which turns the flag back to false and makes
 * every getter return the empty string.
 */
package id.pribeza.android.util

import android.content.Context

object FilterPreferenceUtils {

    fun saveFilter(context: Context,
                   searchUstadzQuery: String,
                   searchMosqueQuery: String,
                   searchStartDateQuery: String,
                   searchEndDateQuery: String,
                   searchLocationQuery: String): Boolean {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_FILTER,
            Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()

        // The flag is set on every save, even when all five queries are empty strings, so
        // isFilterApplied means a save happened since the last delete, not that any field is
        // non-empty.
        editor.putBoolean(AppConstant.PreferenceKey.FILTER_STATUS_PREFERENCE, true)
        editor.putString(AppConstant.PreferenceKey.FILTER_USTADZ_PREFERENCE, searchUstadzQuery)
        editor.putString(AppConstant.PreferenceKey.FILTER_MOSQUE_PREFERENCE, searchMosqueQuery)
        editor.putString(AppConstant.PreferenceKey.FILTER_START_DATE_FILTER_PREFERENCE, searchStartDateQuery)
        editor.putString(AppConstant.PreferenceKey.FILTER_END_DATE_FILTER_PREFERENCE, searchEndDateQuery)
        editor.putString(AppConstant.PreferenceKey.FILTER_LOCATION_PREFERENCE, searchLocationQuery)
        // apply updates the in-memory values at once and writes to disk in the background, so
        // getters called right after see the new filter; the method returns true without waiting
        // for or checking the disk write.
        editor.apply()

        return true
    }

    fun isFilterApplied(context: Context): Boolean {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_FILTER,
            Context.MODE_PRIVATE)

        return sharedPreference.getBoolean(AppConstant.PreferenceKey.FILTER_STATUS_PREFERENCE, false)
    }

    fun getLocationFilter(context: Context): String {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_FILTER,
            Context.MODE_PRIVATE)

        // Returns "" when no filter has been saved; the same default is used by the other four
        // getters.
        return sharedPreference.getString(AppConstant.PreferenceKey.FILTER_LOCATION_PREFERENCE, "")!!
    }

    fun getEndDateFilter(context: Context): String {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_FILTER,
            Context.MODE_PRIVATE)

        return sharedPreference.getString(AppConstant.PreferenceKey.FILTER_END_DATE_FILTER_PREFERENCE, "")!!
    }

    fun getStartDateFilter(context: Context): String {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_FILTER,
            Context.MODE_PRIVATE)

        return sharedPreference.getString(AppConstant.PreferenceKey.FILTER_START_DATE_FILTER_PREFERENCE, "")!!
    }

    fun getMosqueFilter(context: Context): String {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_FILTER,
            Context.MODE_PRIVATE)

        return sharedPreference.getString(AppConstant.PreferenceKey.FILTER_MOSQUE_PREFERENCE, "")!!
    }

    fun getUstadzFilter(context: Context): String {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_FILTER,
            Context.MODE_PRIVATE)

        return sharedPreference.getString(AppConstant.PreferenceKey.FILTER_USTADZ_PREFERENCE, "")!!
    }

    fun deleteFilter(context: Context): Boolean {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_FILTER,
            Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()

        editor.clear()
        editor.apply()

        return true
    }
}
