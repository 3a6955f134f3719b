/*
 * Provides shared composable lambdas for an image picker: an empty placeholder, a cancel label, an
 * "Add a photo" title and the contents of two choice buttons. Each value lives once in the object,
 * so repeated references return the same lambda.
 */
package com.cyvetor.biziaapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsImagePicker {

    internal val pickerPlaceholder: @Composable () -> Unit = {
    }

    /**
     * The RowScope receiver matches row-based slots, for example a text button's content.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(
            "Cancel"
        )
    }

    internal val addPhotoText: @Composable () -> Unit = {
        Text(
            "Add a photo"
        )
    }

    /**
     * A null content description marks the icon as decorative because the text beside it already
     * names the action. The 8.dp spacer separates the icon from the label.
     */
    internal val takePhotoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            null
        )
        Spacer(
            Modifier.width(8.dp)
        )
        Text(
            "Take a photo"
        )
    }

    /**
     * Uses the same icon, gap and label layout as the take-photo content, so both buttons look
     * alike.
     */
    internal val galleryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.AccountBox,
            null
        )
        Spacer(
            Modifier.width(8.dp)
        )
        Text(
            "Choose from gallery"
        )
    }
}
