/*
 * The app's Material 3 theme, coloured from the app's colour resources.
 */
package com.draleria.dss.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.draleria.dss.R

/**
 * Light scheme only: primary, secondary and tertiary come from colour resources, and every other
 * role keeps lightColorScheme's default.
 */
@Composable
fun DSSTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.purple_500),
            secondary = colorResource(R.color.teal_200),
            tertiary = colorResource(R.color.purple_700)
        ),
        content = content
    )
}
