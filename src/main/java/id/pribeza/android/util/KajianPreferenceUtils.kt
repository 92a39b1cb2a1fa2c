/*
 * Caches a single kajian, a list of kajian and strings, and a search string, each in its own
 * private preference file, so deleting one clears only that cache. The single item and the list
 * are stored as Gson JSON text and rebuilt on read; each read returns null, or an empty string for
 * the search, when nothing has been saved or after the matching delete. All save and delete
 * methods write with apply and always return true.
 */
package id.pribeza.android.util

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonParser

import id.pribeza.android.data.KajianModel

object KajianPreferenceUtils {

    fun saveKajian(context: Context, kajianItem: KajianModel): Boolean {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_KAJIAN,
            Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()

        editor.putString(AppConstant.PreferenceKey.KAJIAN_PREFERENCE, Gson().toJson(kajianItem))
        editor.apply()

        return true
    }

    fun getKajian(context: Context): KajianModel? {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_KAJIAN,
            Context.MODE_PRIVATE)

        // null as the default lets the method tell an absent entry apart from any stored text.
        val kajianString = sharedPreference.getString(AppConstant.PreferenceKey.KAJIAN_PREFERENCE, null)

        return if (kajianString != null) {
            Gson().fromJson(kajianString, KajianModel::class.java)
        } else {
            null
        }
    }

    fun deleteKajian(context: Context): Boolean {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_KAJIAN,
            Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()

        editor.clear()
        editor.apply()

        return true
    }

    fun saveKajianList(context: Context, kajianItems: List<Any>): Boolean {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_KAJIAN_LIST,
            Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()

        // The list is declared as List<Any>, so Gson writes each element by its runtime type: a
        // string becomes a JSON string and a KajianModel becomes a JSON object.
        editor.putString(AppConstant.PreferenceKey.KAJIAN_LIST_PREFERENCE, Gson().toJson(kajianItems))
        editor.apply()

        return true
    }

    fun getKajianList(context: Context): List<Any>? {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_KAJIAN_LIST,
            Context.MODE_PRIVATE)

        val kajianListString = sharedPreference.getString(AppConstant.PreferenceKey.KAJIAN_LIST_PREFERENCE, null)

        return if (kajianListString != null) {
            // The cached list mixes section titles (strings) with kajian, so each element is read by its kind
            JsonParser.parseString(kajianListString).asJsonArray.map {
                if (it.isJsonPrimitive) it.asString else Gson().fromJson(it, KajianModel::class.java)
            }
        } else {
            null
        }
    }

    fun deleteKajianList(context: Context): Boolean {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_KAJIAN_LIST,
            Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()

        editor.clear()
        editor.apply()

        return true
    }

    fun saveKajianSearch(context: Context, kajianSearch: String): Boolean {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_KAJIAN_SEARCH,
            Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()

        editor.putString(AppConstant.PreferenceKey.KEY_KAJIAN_SEARCH_PREFERENCE, kajianSearch)
        editor.apply()

        return true
    }

    fun getKajianSearch(context: Context): String {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_KAJIAN_SEARCH,
            Context.MODE_PRIVATE)

        val kajianSearchString = sharedPreference.getString(AppConstant.PreferenceKey.KEY_KAJIAN_SEARCH_PREFERENCE, null)

        // An absent entry reads as "", so callers cannot tell no saved search from a saved empty
        // one.
        return if (kajianSearchString != null) {
            kajianSearchString
        } else {
            ""
        }
    }

    fun deleteKajianSearch(context: Context): Boolean {
        val sharedPreference = context.getSharedPreferences(
            AppConstant.PreferenceKey.KEY_KAJIAN_SEARCH,
            Context.MODE_PRIVATE)
        val editor = sharedPreference.edit()

        // clear and apply are chained here; the effect matches the separate calls in the other
        // delete methods.
        editor.clear().apply()

        return true
    }
}
