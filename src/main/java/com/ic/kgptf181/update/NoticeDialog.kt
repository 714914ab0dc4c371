/*
 * Draws the notice with plain composables rather than a Dialog window: a full-screen dimmed Box
 * centres a 300 dp card whose gradient, border and button colours come from the chosen style. The
 * two buttons share one Row with equal weights, and the close icon overlaps the card's top-right
 * corner. All three actions are callbacks. The composable keeps no state and never hides itself,
 * so the caller has to remove it from composition.
 */
package com.ic.kgptf181.update

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ic.kgptf181.R

/**
 * The game screen's notice over the whole screen: a message with "back to lobby" and "continue
 * game" buttons and a close icon, in the K flavour's RED or BLUE style.
 */
@Composable
fun NoticeDialog(
    onClose: () -> Unit,
    onIgnore: () -> Unit,
    onBackToLobby: () -> Unit,
    platformStyle: NoticeDialogStyle,
    message: String = stringResource(R.string.balance_sync_reminder),
    backToLobbyText: String = stringResource(R.string.return_to_lobby),
    continueGameText: String = stringResource(R.string.continue_game)
) {
    // background, border / button, text colours and the close icon of each style
    val (background, accent, textColor) = when (platformStyle) {
        // The when covers both styles without an else, so a new style will not compile until it
        // gets colours here; the destructuring takes the Triple's three parts in order.
        NoticeDialogStyle.RED -> Triple(
            listOf(Color(0xFF240100), Color(0xFF560100)),
            listOf(Color(0xFFFFF391), Color(0xFFFFDE7B)),
            Color(0xFFFFE47B)
        )
        // BLUE's background pair repeats one colour, so its gradient draws as a flat fill.
        NoticeDialogStyle.BLUE -> Triple(
            listOf(Color(0xFF080229), Color(0xFF080229)),
            listOf(Color(0xFF4A39AD), Color(0xFF251E5E)),
            Color(0xFF0C97F6)
        )
    }
    // Every style other than RED, which means only BLUE, gets the blue close icon and white button
    // text.
    val closeRes = if (platformStyle == NoticeDialogStyle.RED) R.mipmap.dialog_close else R.mipmap.dialog_close_blue
    val buttonTextColor = if (platformStyle == NoticeDialogStyle.RED) Color(0xFF4E241D) else Color.White

    // The scrim swallows taps so they don't reach the game behind it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x99000000))
            .clickable(remember { MutableInteractionSource() }, null, onClick = {}),
        contentAlignment = Alignment.Center
    ) {
        // Width is fixed at 300 dp and height follows the content; the Box lets the close icon lie
        // over the Column.
        Box(modifier = Modifier.width(300.dp).wrapContentHeight()) {
            // Background and border share one 15 dp rounded shape, so the border follows the
            // filled corners; the padding comes after them and so sits inside the border.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.linearGradient(background), RoundedCornerShape(15.dp))
                    .border(1.dp, Brush.linearGradient(accent), RoundedCornerShape(15.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The extra top padding keeps the message clear of the close icon: the icon ends
                // 30 dp down (12 padding plus 18 size), while the text starts 40 dp down (24 plus
                // 16).
                Text(
                    text = message,
                    color = textColor,
                    textAlign = TextAlign.Center,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(top = 16.dp)
                )
                Spacer(modifier = Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Pairs each label with its callback so that one loop builds both buttons,
                    // back to lobby first and continue game second; equal weights give them the
                    // same width.
                    listOf(backToLobbyText to onBackToLobby, continueGameText to onIgnore).forEach { (text, onClick) ->
                        Button(
                            onClick = onClick,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(25.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = accent.first())
                        ) {
                            // Centred, so a label that wraps stays balanced inside its button.
                            Text(text = text, color = buttonTextColor, textAlign = TextAlign.Center, fontSize = 14.sp)
                        }
                    }
                }
            }
            // Declared after the Column, so it draws over the card; because clickable comes after
            // padding and size, only the 18 dp icon itself takes taps.
            Image(
                painter = painterResource(id = closeRes),
                contentDescription = "Close",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .size(18.dp)
                    .clickable(onClick = onClose)
            )
        }
    }
}
