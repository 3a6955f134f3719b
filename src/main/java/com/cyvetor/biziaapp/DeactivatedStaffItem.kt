/*
 * Draws the deactivated staff profile at a lazy list index inside a full-width card that has no
 * click handler of its own.
 */
package com.cyvetor.biziaapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class DeactivatedStaffItem(
    private val items: List<StaffProfile>,
    private val reactivating: MutableState<StaffProfile?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val profile = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            // The shared reactivating state goes to the card content, not to the card.
            DeactivatedStaffCardContent(profile, reactivating)
        }
    }
}
