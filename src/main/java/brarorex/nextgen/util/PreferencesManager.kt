/*
 * Stores app settings and saved accounts in one private SharedPreferences file behind a
 * process-wide singleton. init builds the instance from a Context, and getInstance returns it or
 * throws IllegalStateException if init has not run. Accounts live in a single JSON array string,
 * so every account change reads, edits and rewrites the whole list. Writes use apply, which
 * returns at once and commits asynchronously.
 */
package brarorex.nextgen.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import brarorex.nextgen.model.Account

/**
 * Wraps the "brarorex_prefs" file. init must run before getInstance.
 */
class PreferencesManager private constructor(context: Context) {
    private val preferences: SharedPreferences = 
        context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE)
    
    private val gson = Gson()
    
    companion object {
        // @Volatile makes an instance written by init visible to getInstance on other threads.
        @Volatile
        private var INSTANCE: PreferencesManager? = null
        
        // Once INSTANCE is set, later calls return it and ignore their context argument.
        fun init(context: Context): PreferencesManager {
            return INSTANCE ?: synchronized(this) {
                val instance = PreferencesManager(context)
                INSTANCE = instance
                instance
            }
        }
        
        fun getInstance(): PreferencesManager {
            return INSTANCE ?: throw IllegalStateException(
                "PreferencesManager not initialized. Call init() first."
            )
        }
    }
    
    // Save account info
    fun saveAccountInfo(account: Account?) {
        if (account == null) return
        
        val savedAccounts = getSavedAccounts().toMutableList()
        
        // Remove existing account with same login and broker
        savedAccounts.removeAll { 
            // Accounts match when login and broker id are equal, and two null broker ids also
            // count as equal. The new copy replaces the old one and goes to the end of the list.
            it.login == account.login && it.broker?.id == account.broker?.id 
        }
        
        // Add new/updated account
        savedAccounts.add(account)
        
        saveSavedAccounts(savedAccounts)
    }
    
    // Get saved accounts
    fun getSavedAccounts(): List<Account> {
        val json = preferences.getString(Constants.PREF_SAVED_ACCOUNTS, "[]")
        return try {
            // A null result or any parse exception gives an empty list, so corrupt stored data
            // reads as no saved accounts.
            gson.fromJson(json, Array<Account>::class.java)?.toList() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    // Save accounts list
    fun saveSavedAccounts(accounts: List<Account>) {
        val json = gson.toJson(accounts)
        preferences.edit().putString(Constants.PREF_SAVED_ACCOUNTS, json).apply()
    }
    
    // Auto login settings
    fun setAutoLogin(enabled: Boolean) {
        preferences.edit().putBoolean(Constants.PREF_AUTO_LOGIN, enabled).apply()
    }
    
    fun isAutoLoginEnabled(): Boolean {
        return preferences.getBoolean(Constants.PREF_AUTO_LOGIN, false)
    }
    
    // Theme settings
    fun setTheme(theme: String) {
        preferences.edit().putString(Constants.PREF_THEME, theme).apply()
    }
    
    fun getTheme(): String {
        // getString is nullable in its signature, so the elvis restores the default.
        return preferences.getString(Constants.PREF_THEME, Constants.DEFAULT_THEME) 
            ?: Constants.DEFAULT_THEME
    }
    
    // Language settings
    fun setLanguage(language: String) {
        preferences.edit().putString(Constants.PREF_LANGUAGE, language).apply()
    }
    
    fun getLanguage(): String {
        return preferences.getString(Constants.PREF_LANGUAGE, Constants.DEFAULT_LANGUAGE) 
            ?: Constants.DEFAULT_LANGUAGE
    }
    
    // Chart layout settings
    fun setChartLayout(layoutJson: String) {
        preferences.edit().putString(Constants.PREF_CHART_LAYOUT, layoutJson).apply()
    }
    
    fun getChartLayout(): String? {
        return preferences.getString(Constants.PREF_CHART_LAYOUT, null)
    }
    
    // Last active fragment
    fun setLastFragment(destId: Int) {
        preferences.edit().putInt(Constants.PREF_LAST_FRAGMENT, destId).apply()
    }
    
    fun getLastFragment(): Int? {
        val destId = preferences.getInt(Constants.PREF_LAST_FRAGMENT, -1)
        // Because -1 is the absent marker, a stored destination id of -1 also reads as null.
        return if (destId == -1) null else destId
    }
    
    // Clear all
    fun clear() {
        // Removes every key in the file, including saved accounts and all settings.
        preferences.edit().clear().apply()
    }
}
