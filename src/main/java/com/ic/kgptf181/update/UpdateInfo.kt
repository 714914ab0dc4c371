/*
 * Holds the announced update and the small enums that choose the dialog styles and track the
 * download.
 */
package com.ic.kgptf181.update

/** An app update the web page announces: where the APK is, its versionCode, and whether it is forced. */
data class UpdateInfo(
    val downloadUrl: String,
    val versionCode: Int,
    val forceUpdate: Boolean
)

/**
 * Moves from NOT_STARTED to DOWNLOADING to COMPLETED, and the update dialog's caller resets it to
 * NOT_STARTED on failure or on a non-forced dismiss.
 */
enum class DownloadState { NOT_STARTED, DOWNLOADING, COMPLETED }

/** The KC dialogs' style (ReInitDialog, the KC update dialog). */
enum class DialogStyle { RED, BLUE }

/** The IC update dialog's background. */
enum class UpdateDialogBackgroundStyle { LIGHT_WHITE, BLACK, DARK_BLUE }

/** The game screen's notice dialog style. */
enum class NoticeDialogStyle { BLUE, RED }
