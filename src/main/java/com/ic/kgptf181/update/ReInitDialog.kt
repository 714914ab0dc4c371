/*
 * A full-screen Compose overlay that reports a failed network request and offers a reload, which
 * reruns HostURLManager.init off the main thread. One remembered isLoading flag ties the parts
 * together. reloadOnClick sets it before launching the coroutine and clears it before calling
 * onReloadSuccess or onReloadFailed. While it is true, the button is disabled and shows a spinner,
 * the close icon is not composed, and back presses are ignored. The style argument selects one of
 * two StyleConfig sets of colors and images, and the dialog is dismissed through onDismissRequest
 * from either the back key or the close icon.
 */
package com.ic.kgptf181.update

import android.annotation.SuppressLint
import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ic.kgptf181.HostURLManager
import com.ic.kgptf181.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * widthRatio scales the screen width in dp to give the card width; the three callbacks run inside
 * the coroutine launched from rememberCoroutineScope, after withContext has returned from the IO
 * dispatcher.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun ReInitDialog(
    onDismissRequest: () -> Unit,
    onReloadSuccess: () -> Unit,
    onReloadFailed: () -> Unit,
    widthRatio: Float = 0.7f,
    style: DialogStyle = DialogStyle.RED
) {
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp
    // Card width follows widthRatio, but the image and button widths use a fixed 0.45 of the
    // screen, not of the card. For example, a 400dp screen with the default 0.7 gives a 280dp card
    // and a 180dp image and button.
    val dialogWidth = screenWidth * widthRatio
    val imgWidth = screenWidth * 0.45f
    val context = LocalContext.current
    val activityContext = context as? Activity
    val contextToUse = activityContext ?: context
    // Held with remember, so the flag survives recomposition but starts again at false if the
    // composable leaves composition and returns.
    var isLoading by remember { mutableStateOf(false) }
    // The scope is cancelled when ReInitDialog leaves composition, which is the case the
    // CancellationException branch below handles.
    val coroutineScope = rememberCoroutineScope()

    // Recomputed on each recomposition; the when must name every DialogStyle value to compile as
    // an expression.
    val styleConfig = when (style) {
        DialogStyle.RED -> StyleConfig(
            listOf(Color(0xFF240100), Color(0xFF560100)),
            listOf(Color(0xFFFFF391), Color(0xFFFFDE7B)),
            Color(0xFF4E241D),
            Color(0xFFFFE47B),
            R.mipmap.dialog_img,
            R.mipmap.dialog_close
        )

        // Both background entries are the same color, so the BLUE card background has no visible
        // gradient.
        DialogStyle.BLUE -> StyleConfig(
            listOf(Color(0xFF080229), Color(0xFF080229)),
            listOf(Color(0xFF4A39AD), Color(0xFF251E5E)),
            Color(0x8A00083F),
            Color(0xFF0C97F6),
            R.mipmap.dialog_img_blue,
            R.mipmap.dialog_close_blue
        )
    }

    // The isLoading check stops a second tap from launching a second init if it lands before the
    // disabled button has been recomposed.
    fun reloadOnClick() {
        if (!isLoading) {
            isLoading = true
            coroutineScope.launch {
                try {
                    // init runs on the IO dispatcher so the UI thread is not blocked, and the
                    // coroutine then resumes in the composition scope before it touches state or
                    // callbacks.
                    withContext(Dispatchers.IO) {
                        HostURLManager.init(contextToUse)
                    }
                    // The flag is read only after init has finished.
                    val isVerify = HostURLManager.isVerify
                    // Loading is cleared before either callback, so if the caller keeps the dialog
                    // on screen after a failure, the button is enabled and the close icon comes
                    // back.
                    isLoading = false
                    if (isVerify) {
                        onReloadSuccess()
                    } else {
                        onReloadFailed()
                    }
                } catch (e: CancellationException) {
                    // The dialog left composition: no callback, and the cancellation goes on.
                    throw e
                } catch (e: Exception) {
                    // Any other exception from init ends loading and reports failure, the same as
                    // a false result.
                    isLoading = false
                    onReloadFailed()
                }
            }
        }
    }

    // Back press only dismisses while no reload is running
    BackHandler {
        if (!isLoading) {
            onDismissRequest()
        }
    }

    // Full-screen scrim. The clickable with no indication and an empty onClick consumes taps so
    // they do not reach content underneath, and tapping outside the card does not dismiss it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = Color(0x99000000))
            .clickable(remember { MutableInteractionSource() }, null, onClick = {}),
        contentAlignment = Alignment.Center
    ) {
        // Holds the card and overlays the close icon on its top-end corner. Its own empty
        // clickable makes taps on the card do nothing.
        Box(
            modifier = Modifier
                .width(dialogWidth)
                .wrapContentHeight()
                .clickable(remember { MutableInteractionSource() }, null, onClick = {})
        ) {
            // Shadow, background and border are applied before padding, so they cover the whole
            // card while the 25dp padding insets only the content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .shadow(
                        elevation = 6.dp,
                        shape = RoundedCornerShape(15.dp),
                        ambientColor = styleConfig.shadowColor,
                        spotColor = styleConfig.shadowColor
                    )
                    .background(
                        brush = Brush.linearGradient(colors = styleConfig.backgroundColors),
                        shape = RoundedCornerShape(15.dp)
                    )
                    .border(
                        width = 1.dp,
                        brush = Brush.linearGradient(colors = styleConfig.borderColors),
                        shape = RoundedCornerShape(15.dp)
                    )
                    .padding(25.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.network_request_failed),
                    color = styleConfig.textColor,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    fontSize = 18.sp,
                    modifier = Modifier.padding(top = 15.dp)
                )
                // The image is sized to imgWidth in both directions, and ContentScale.Fit keeps
                // the drawable's aspect ratio inside that square.
                Image(
                    painter = painterResource(id = styleConfig.imageRes),
                    contentDescription = "Network Error Image",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .size(imgWidth)
                        .padding(vertical = 2.dp)
                )
                Spacer(modifier = Modifier.height(16.dp))
                // The container color is transparent, so the gradient fill comes from the inner
                // Box. That fill reuses the style's border colors, which keeps the button matched
                // to the card outline.
                Button(
                    onClick = { reloadOnClick() },
                    modifier = Modifier
                        .width(imgWidth)
                        .height(48.dp)
                        .shadow(
                            elevation = 2.dp,
                            shape = RoundedCornerShape(25.dp),
                            ambientColor = Color(0x33000000),
                            spotColor = Color(0x33000000)
                        ),
                    shape = RoundedCornerShape(25.dp),
                    enabled = !isLoading,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent
                    )
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                brush = Brush.linearGradient(colors = styleConfig.borderColors),
                                shape = RoundedCornerShape(25.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The spinner takes the label's place while loading, so the button keeps
                        // the same 48dp height throughout.
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color(0xFF4E241D),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = stringResource(R.string.reload),
                                color = Color(0xFF4E241D),
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                                textAlign = TextAlign.Center,
                                fontSize = 16.sp
                            )
                        }
                    }
                }
            }

            // The close icon is composed only when no reload is running. Together with the back
            // handler, this means the dialog cannot be dismissed during a reload.
            if (!isLoading) {

                val closeButtonSize = 18.dp
                Image(
                    painter = painterResource(id = styleConfig.closeRes),
                    contentDescription = "Close",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(closeButtonSize)
                        .offset(x = (-18).dp, y = closeButtonSize)
                        .clickable(remember { MutableInteractionSource() }, null) {
                            // Only dismisses; it does not report a reload result to either
                            // callback.
                            onDismissRequest()
                        }
                )
            }
        }
    }
}
