/*
 * Stores the signed-in Google account as a single JSON string in MMKV under KEY_ACCOUNT, through a
 * singleton that is created on first use.
 */
package com.ic.kgptf181.auth

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.ic.kgptf181.utils.MMKVUtils
import org.json.JSONObject

/**
 * Google账户信息保存
 */
class GoogleAccountManager private constructor() {

    /** 保存登录成功的账户信息 */
    fun saveAccount(account: GoogleSignInAccount) {
        // Missing fields become empty strings, so the stored JSON always has all five keys; each
        // save overwrites the previously saved account.
        val json = JSONObject()
            .put("id", account.id ?: "")
            .put("email", account.email ?: "")
            .put("displayName", account.displayName ?: "")
            .put("photoUrl", account.photoUrl?.toString() ?: "")
            .put("idToken", account.idToken ?: "")
        MMKVUtils.putString(KEY_ACCOUNT, json.toString())
    }

    companion object {
        const val KEY_ACCOUNT = "google_account"

        @Volatile
        private var instance: GoogleAccountManager? = null

        /** 账户保存在应用的默认MMKV中，与传入的上下文无关 */
        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): GoogleAccountManager =
            instance ?: synchronized(this) { instance ?: GoogleAccountManager().also { instance = it } }
    }
}
