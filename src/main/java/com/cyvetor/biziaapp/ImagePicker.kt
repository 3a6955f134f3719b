/*
 * The photo source dialog: take a photo with the camera (saved to the cache through the app's
 * FileProvider) or choose one from the gallery. The dialog stays composed until the picker answers,
 * so its launchers still receive the result; no photo means onDismiss.
 */
package com.cyvetor.biziaapp

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

@Composable
fun PhotoSourceDialog(onDismiss: () -> Unit, onPicked: (Uri) -> Unit) {
    val context = LocalContext.current
    // The TakePicture result only reports success, not where the photo went, so the URI given to
    // the camera is kept here for the callback to read.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    // A false result or no stored URI both end in onDismiss, so a cancelled camera never reports a
    // URI.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> val u = cameraUri; if (ok && u != null) onPicked(u) else onDismiss() }
    // GetContent hands back null when the user backs out of the chooser.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) onPicked(uri) else onDismiss() }
    // Tapping outside the dialog and Cancel both call onDismiss, the same path as a picker that
    // returns no photo.
    AlertDialog(onDismissRequest = onDismiss, title = ComposableSingletonsImagePicker.addPhotoText,
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each tap builds a new file name from the current time in milliseconds, so earlier
            // photos in the cache are not overwritten, and mkdirs creates the photos folder on
            // first use. getUriForFile throws if this authority and folder are not covered by the
            // app's FileProvider setup. cameraUri is set before launch so the callback can find
            // it.
            Button(onClick = {
                val file = File(context.cacheDir, "photos/photo_${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs() }
                val uri = FileProvider.getUriForFile(context, "com.cyvetor.biziaapp.fileprovider", file)
                cameraUri = uri; camera.launch(uri)
            }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsImagePicker.takePhotoButtonContent)
            // The MIME filter limits the chooser to images of any format.
            OutlinedButton(onClick = { gallery.launch("image/*") }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsImagePicker.galleryButtonContent)
        } },
        confirmButton = ComposableSingletonsImagePicker.pickerPlaceholder,
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsImagePicker.cancelText) })
}
