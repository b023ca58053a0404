/*
 * Builds the default input theme: colors are read from the app's color resources at call time, and
 * corner radius, padding, outline width and font size are fixed numbers. Each call returns a new
 * InputTheme.
 */
package com.solrafen.snappii.config.themes

import android.content.res.Resources
import com.snappii.construction_photos_app.R
import com.solrafen.snappii.config.themes.common.Color
import com.solrafen.snappii.config.themes.common.CornerRadius
import com.solrafen.snappii.config.themes.common.Font
import com.solrafen.snappii.config.themes.common.Outline
import com.solrafen.snappii.config.themes.common.Padding

/**
 * Default InputTheme
 */
fun create(resources: Resources): InputTheme {
    val theme = InputTheme()
    theme.name = "defaultInputTheme"
    theme.backgroundColor = Color(resources.getColor(R.color.normal_input_background_color))
    val normalBorderColor = Color(resources.getColor(R.color.normal_input_border_color))
    val requiredBorderColor = Color(resources.getColor(R.color.required_input_border_color))
    // The normal border color is passed in both the second and third positions, and the
    // required-input color in the fourth.
    theme.outline = Outline("border", normalBorderColor, normalBorderColor, requiredBorderColor, 1)
    theme.cornerRadius = CornerRadius(3, 3, 3, 3)
    theme.padding = Padding(3, 5, 3, 5)
    val normalTextColor = Color(resources.getColor(R.color.normal_input_text_color))
    theme.font = Font(normalTextColor, 13)
    return theme
}
