/*
 * Drives the Google account picker. It builds a sign-in client for a client ID, starts the picker
 * for a result, and turns the returned intent into one of three callback outcomes. One callback
 * waits between signInWithAccountPicker and handleActivityResult, so the activity that launched
 * the picker must pass its onActivityResult here. The single instance is created lazily on first
 * access.
 */
package com.ic.kgptf181.auth

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException

/**
 * 传统Google登录（账户选择器）
 * 选择器的结果由Activity的onActivityResult交回 [handleActivityResult]
 */
class TraditionalGoogleSignInManager private constructor() {

    interface SignInCallback {
        fun onSignInSuccess(account: GoogleSignInAccount)
        fun onSignInCancelled()
        fun onSignInError(errorMessage: String)
    }

    private var client: GoogleSignInClient? = null
    private var clientId: String? = null
    private var callback: SignInCallback? = null

    val isInitialized: Boolean
        get() = client != null

    /** 用客户端ID初始化（请求ID Token与邮箱） */
    fun init(activity: Activity, clientId: String) {
        // The client is rebuilt only when none exists or the client ID has changed; calling again
        // with the same ID does nothing.
        if (client != null && this.clientId == clientId) return
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientId)
            .requestEmail()
            .build()
        // The application context is used, so the client keeps no reference to the activity.
        client = GoogleSignIn.getClient(activity.applicationContext, options)
        this.clientId = clientId
    }

    /** 打开账户选择器 */
    fun signInWithAccountPicker(activity: Activity, clientId: String, callback: SignInCallback) {
        init(activity, clientId)
        val signInClient = client ?: return callback.onSignInError("not initialized")
        // Starting a second sign-in before the first returns replaces the waiting callback, so
        // only the latest caller hears the result.
        this.callback = callback
        activity.startActivityForResult(signInClient.signInIntent, RC_SIGN_IN)
    }

    /**
     * 处理账户选择器的结果
     * @return Boolean 是否为登录请求的结果
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != RC_SIGN_IN) return false
        // A result with no waiting callback is still claimed as a sign-in result and then ignored.
        val signInCallback = callback ?: return true
        // Cleared before parsing, so each picker launch invokes its callback at most once.
        callback = null
        try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            signInCallback.onSignInSuccess(account)
        } catch (e: ApiException) {
            // Either the API's cancel status or a cancelled activity result counts as a cancel;
            // any other failure reports the name of its status code.
            if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED || resultCode == Activity.RESULT_CANCELED) {
                signInCallback.onSignInCancelled()
            } else {
                signInCallback.onSignInError(GoogleSignInStatusCodes.getStatusCodeString(e.statusCode))
            }
        }
        return true
    }

    companion object {
        /**
         * Shared by startActivityForResult and the check in handleActivityResult; results with any
         * other request code return false there.
         */
        const val RC_SIGN_IN = 9001

        private val signInManager by lazy { TraditionalGoogleSignInManager() }

        @JvmStatic
        fun getInstance(): TraditionalGoogleSignInManager = signInManager
    }
}
