package com.ic.kgptf181.update

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/** The colours and images of one ReInitDialog style. */
data class StyleConfig(
    val backgroundColors: List<Color>,
    val borderColors: List<Color>,
    val shadowColor: Color,
    val textColor: Color,
    @DrawableRes val imageRes: Int,
    @DrawableRes val closeRes: Int
)
