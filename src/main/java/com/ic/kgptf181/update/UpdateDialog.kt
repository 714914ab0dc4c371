/*
 * Picks four colours, from the KC style or, when that is null, from the IC background, then shows
 * a Dialog window with a title, a message and a row of buttons. A forced update turns off
 * dismissal by back press and by outside taps and hides the later button. The confirm button is
 * disabled and relabelled while a download runs. The composable only reports taps through
 * onDismiss and onConfirm; the caller owns downloadState and decides whether the dialog stays.
 */
package com.ic.kgptf181.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ic.kgptf181.R

/**
 * 版本更新弹窗
 * 强制更新时不能关闭；按钮随下载状态变化（更新 / 下载中 / 安装）
 * @param style KC 弹窗样式（红/蓝），为 null 时按 [backgroundStyle] 显示 IC 弹窗
 * @param backgroundStyle IC 弹窗背景样式
 */
@Composable
fun UpdateDialog(
    updateInfo: UpdateInfo,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    downloadState: DownloadState,
    style: DialogStyle? = null,
    backgroundStyle: UpdateDialogBackgroundStyle = UpdateDialogBackgroundStyle.DARK_BLUE,
) {
    // 背景色、边框色、文字色、按钮色
    val colors: List<Color> = when (style) {
        // Each list is read by index: 0 fills the card, 1 draws the border, 2 colours the title,
        // the message and the later label, and 3 fills the confirm button.
        DialogStyle.RED -> listOf(Color(0xFF560100), Color(0xFFFFDE7B), Color(0xFFFFE47B), Color(0xFFB3261E))
        DialogStyle.BLUE -> listOf(Color(0xFF080229), Color(0xFF4A39AD), Color(0xFF0C97F6), Color(0xFF0C97F6))
        // backgroundStyle is used only in this branch and is ignored when a KC style is given.
        null -> when (backgroundStyle) {
            UpdateDialogBackgroundStyle.LIGHT_WHITE -> listOf(Color.White, Color(0xFFDDDDDD), Color(0xFF222222), Color(0xFF1E6FD9))
            UpdateDialogBackgroundStyle.BLACK -> listOf(Color(0xFF111111), Color(0xFF444444), Color.White, Color(0xFFE0A800))
            UpdateDialogBackgroundStyle.DARK_BLUE -> listOf(Color(0xFF0B1F4B), Color(0xFF2E4E9E), Color.White, Color(0xFF2F80ED))
        }
    }
    val force = updateInfo.forceUpdate

    // onDismiss stays wired to the dialog, but for a forced update both dismiss properties are
    // false, so back presses and outside taps do not reach it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = !force, dismissOnClickOutside = !force)
    ) {
        Column(
            modifier = Modifier
                .width(300.dp)
                .background(colors[0], RoundedCornerShape(12.dp))
                .border(1.dp, colors[1], RoundedCornerShape(12.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(stringResource(R.string.update_title), color = colors[2], fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.update_message),
                color = colors[2], fontSize = 14.sp, modifier = Modifier.padding(vertical = 16.dp)
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The later button is left out for forced updates and also during a download, so a
                // running download cannot be dismissed from the dialog's buttons.
                if (!force && downloadState != DownloadState.DOWNLOADING) {
                    OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.update_later), color = colors[2])
                    }
                }
                // Disabled only while DOWNLOADING; in COMPLETED the same button calls onConfirm
                // again, now as install.
                Button(
                    onClick = onConfirm,
                    enabled = downloadState != DownloadState.DOWNLOADING,
                    colors = ButtonDefaults.buttonColors(containerColor = colors[3]),
                    modifier = Modifier.weight(1f)
                ) {
                    // The label is white in every style, whatever colour index 3 gives the button.
                    Text(
                        stringResource(
                            when (downloadState) {
                                DownloadState.NOT_STARTED -> R.string.update_now
                                DownloadState.DOWNLOADING -> R.string.update_downloading
                                DownloadState.COMPLETED -> R.string.update_install
                            }
                        ),
                        color = Color.White
                    )
                }
            }
        }
    }
}
