/*
 * Runs the host check on an IO thread while a Compose overlay shows its text and progress, then
 * builds the AgentWebManager in a plain FrameLayout underneath that overlay. Compose state fields
 * drive the loading layer, the reload dialog and the update dialog. Other code reaches that state
 * through the public setters and the two dialog lambdas, which exist only while the overlay is
 * composed. Lifecycle, back-key and activity-result events go to the web manager, and activity
 * results also go to the Google sign-in manager.
 */
package com.ic.kgptf181

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.ic.kgptf181.auth.TraditionalGoogleSignInManager
import com.ic.kgptf181.update.DialogStyle
import com.ic.kgptf181.update.DownloadState
import com.ic.kgptf181.update.ReInitDialog
import com.ic.kgptf181.update.UpdateDialog
import com.ic.kgptf181.update.UpdateDialogBackgroundStyle
import com.ic.kgptf181.update.UpdateInfo
import com.ic.kgptf181.update.UpdateManager
import com.ic.kgptf181.utils.MMKVUtils
import com.ic.kgptf181.web.AgentWebManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher: checks the hosts (HostURLManager.init) while showing the check state, then opens the
 * verified host in the main web view (AgentWebManager); when no host verifies, ReInitDialog offers a
 * reload. The web view lives in [rootView]; a Compose layer above it holds the state and the dialogs.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var rootView: FrameLayout
    /**
     * Null until openPage runs; every forwarded call below uses ?., so events that arrive before
     * the page opens are ignored.
     */
    var agentWebManager: AgentWebManager? = null
        private set

    /** Set when a game screen is opened from the page. */
    var isReturningFromGameWebview = false
    /** The platform code of the game last opened. */
    var formCode = ""
    /** Whether the back key goes back in the web page (the page turns it on and off). */
    var enabledGoBack = true
    /** Style of ReInitDialog and the KC update dialog; the page's last choice is kept in KC_STYLE. */
    var uiStyle by mutableStateOf(
        if (MMKVUtils.getString("KC_STYLE", "red") == "blue") DialogStyle.BLUE else DialogStyle.RED
    )
    /**
     * Background of the IC update dialog, which is used only when kcUpdate is false.
     */
    var uiIcStyle by mutableStateOf(UpdateDialogBackgroundStyle.DARK_BLUE)
    /**
     * Installed and cleared by the overlay's DisposableEffect; both lambdas are null while the
     * overlay is not composed, so callers must check them before invoking.
     */
    var showKCUpdateDialog: ((UpdateInfo) -> Unit)? = null
    var showUpdateDialog: ((UpdateInfo) -> Unit)? = null
    /** The update the page announced (KC or IC dialog) and its download. */
    private var updateInfo by mutableStateOf<UpdateInfo?>(null)
    /**
     * True when the current updateInfo came through showKCUpdateDialog; the dialog then takes
     * uiStyle instead of the IC background.
     */
    private var kcUpdate by mutableStateOf(false)
    /**
     * Goes back to NOT_STARTED when a non-forced dialog is dismissed or a download reports
     * failure.
     */
    private var downloadState by mutableStateOf(DownloadState.NOT_STARTED)

    /**
     * Written only through setCheckState, and shown as the loading column's text and bar.
     */
    var checkState by mutableStateOf("")
        private set
    var checkProgress by mutableFloatStateOf(0f)
        private set
    /**
     * Starts true, so the check screen covers the empty root until the web manager's first
     * callback clears it.
     */
    private var loading by mutableStateOf(true)
    var showReInitDialog by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The link that opened the app, for the page (getSchemeInfo).
        intent?.data?.let { MMKVUtils.putString("SCHEME_INFO", it.toString()) }
        rootView = FrameLayout(this)
        setContentView(rootView)
        // The overlay is added after setContentView and fills both directions (-1 is
        // MATCH_PARENT), so it lies above the web view's FrameLayout.
        addContentView(ComposeView(this).apply { setContent { Overlay() } }, FrameLayout.LayoutParams(-1, -1))
        lifecycleScope.launch {
            // The host check runs on the IO dispatcher, and the launch resumes on the main thread,
            // so the state writes that follow happen on the UI thread; leaving the lifecycle
            // cancels the launch.
            withContext(Dispatchers.IO) { HostURLManager.init(this@MainActivity) }
            // isVerify is read only after init returns. If it is false, ReInitDialog opens and
            // loading stays true, so the check screen remains under the dialog.
            if (HostURLManager.isVerify) openPage() else showReInitDialog = true
        }
    }

    @Composable
    private fun Overlay() {
        if (loading) {
            Column(
                Modifier.fillMaxSize().background(Color(0xFF1A1A2E)),
                Arrangement.Center,
                Alignment.CenterHorizontally
            ) {
                Text(checkState, color = Color.White)
                // Passing progress as a lambda lets the indicator reread checkProgress each time
                // it changes; the indicator draws it on a 0 to 1 scale.
                LinearProgressIndicator(progress = { checkProgress }, modifier = Modifier.padding(16.dp))
            }
        }
        if (showReInitDialog) {
            ReInitDialog(
                onDismissRequest = { showReInitDialog = false },
                onReloadSuccess = ::openPage,
                onReloadFailed = {},
                style = uiStyle
            )
        }
        updateInfo?.let { info ->
            UpdateDialog(
                updateInfo = info,
                onDismiss = { if (!info.forceUpdate) { updateInfo = null; downloadState = DownloadState.NOT_STARTED } },
                onConfirm = {
                    val updateManager = UpdateManager(this)
                    if (downloadState == DownloadState.NOT_STARTED ||
                        (downloadState == DownloadState.COMPLETED && !updateManager.installDownloadedApk())
                    ) {
                        downloadState = DownloadState.DOWNLOADING
                        updateManager.downloadAndInstallApk(info.downloadUrl) { success ->
                            runOnUiThread { downloadState = if (success) DownloadState.COMPLETED else DownloadState.NOT_STARTED }
                        }
                    }
                },
                downloadState = downloadState,
                style = if (kcUpdate) uiStyle else null,
                backgroundStyle = uiIcStyle
            )
        }
        // Keyed on Unit, so the lambdas are installed once when the overlay enters composition and
        // removed when it leaves; each lambda picks the dialog styling through kcUpdate and shows
        // the update by setting updateInfo.
        DisposableEffect(Unit) {
            showKCUpdateDialog = { kcUpdate = true; updateInfo = it }
            showUpdateDialog = { kcUpdate = false; updateInfo = it }
            onDispose { showKCUpdateDialog = null; showUpdateDialog = null }
        }
    }

    /**
     * Called from the launch when the check passes and from ReInitDialog after a successful
     * reload. It hides the dialog and builds the web manager in rootView; the manager's first
     * callback ends loading, and its second callback feeds setCheckState.
     */
    private fun openPage() {
        showReInitDialog = false
        agentWebManager = AgentWebManager(this, rootView).apply {
            initializeAgentWeb({ loading = false }, ::setCheckState)
        }
    }

    /**
     * Both values go to the loading column; for example, calling setCheckState with 0.5 fills half
     * of the bar.
     */
    fun setCheckState(state: String, progress: Float) {
        checkState = state
        checkProgress = progress
    }

    /**
     * Does nothing until openPage has created the web manager.
     */
    fun loadjsCall(js: String) {
        agentWebManager?.loadJavaScript(js)
    }

    /** Shows the loading layer again until the page has loaded. */
    fun showLoading() {
        loading = true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The key is consumed only when going back is enabled and the web manager reports that it
        // went back; in every other case, including before the page opens, the default key
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && enabledGoBack && agentWebManager?.goBack() == true) return true
        return super.onKeyDown(keyCode, event)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both handlers receive every result and are left to pick their own request codes; the
        // sign-in manager acts only on RC_SIGN_IN.
        agentWebManager?.handleFileUploadResult(requestCode, resultCode, data)
        TraditionalGoogleSignInManager.getInstance().handleActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        agentWebManager?.onResume()
    }

    override fun onPause() {
        // The web manager pauses before the activity does and is destroyed before it, the reverse
        // of the order used in onResume.
        agentWebManager?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        agentWebManager?.destroy()
        super.onDestroy()
    }
}
