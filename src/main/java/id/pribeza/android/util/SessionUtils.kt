/*
 * Keeps the logged-in user as a Gson JSON string under "user-session" in the private
 * "key-user-session" preferences file, next to a separate account name. Login state is only the
 * presence of that string: login writes it, isLoggedIn checks it, getLoggedUser parses it back,
 * and logout clears the whole file.
 */
package id.pribeza.android.util

import android.content.Context
import android.content.Context.MODE_PRIVATE

import com.google.gson.Gson

import id.pribeza.android.data.UserModel

object SessionUtils {

    fun getAccountName(context: Context): String? {
        val session = context.getSharedPreferences("key-user-session", MODE_PRIVATE)
        return session.getString("account-name", null)
    }

    /**
     * Returns null before login or after logout; otherwise it turns the JSON written by login back
     * into a UserModel.
     */
    fun getLoggedUser(context: Context): UserModel? {
        val session = context.getSharedPreferences("key-user-session", MODE_PRIVATE)
        val user = session.getString("user-session", null)
        if (user != null)
            return Gson().fromJson(user, UserModel::class.java)
        return null
    }

    fun isLoggedIn(context: Context): Boolean {
        val parameterSession = context.getSharedPreferences("key-user-session", MODE_PRIVATE)
        val user = parameterSession.getString("user-session", null)
        return user != null
    }

    /**
     * Serializes the whole model and replaces any earlier session; apply() writes in the
     * background and true is returned regardless.
     */
    fun login(context: Context, userModel: UserModel): Boolean {
        val parameterSession = context.getSharedPreferences("key-user-session", MODE_PRIVATE)
        val editor = parameterSession.edit()
        editor.putString("user-session", Gson().toJson(userModel))
        editor.apply()
        return true
    }

    /**
     * clear() removes every key in this file, so the saved account name is lost too.
     */
    fun logout(context: Context): Boolean {
        val parameterSession = context.getSharedPreferences("key-user-session", MODE_PRIVATE)
        val editor = parameterSession.edit()
        editor.clear()
        editor.apply()
        return true
    }

    fun saveAccountName(context: Context, accountName: String): Boolean {
        val sharedPreferences = context.getSharedPreferences("key-user-session", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("account-name", accountName)
        editor.apply()
        return true
    }
}
