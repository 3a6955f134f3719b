/*
 * Draws one active staff card for a lazy list slot, found by index in the held list; tapping the
 * card stores that profile in the shared editing state so code watching that state can react.
 */
package com.cyvetor.biziaapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class ActiveStaffItem(
    private val items: List<StaffProfile>,
    private val currentUserId: String,
    private val editing: MutableState<StaffProfile?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val profile = items[index]
        val isCurrentUser = profile.id == currentUserId
        // The signed-in user's own card cannot be opened for editing
        Card(modifier = Modifier.fillMaxWidth().clickable(enabled = !isCurrentUser, onClick = remember(profile) { { editing.value = profile } })) {
            ActiveStaffCardContent(profile, isCurrentUser)
        }
    }
}
