package com.cyvetor.biziaapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Renders the order card at the given index; clicking it marks that order as the one being viewed.
@Composable
public fun LazyItemScope.CustomOrderItemsContent(
  items: List<CustomOrderCloud>,
  index: Int,
  canSeeFinancials: Boolean,
  viewingOrderId: MutableState<String?>,
) {
  val order = items[index]
  // Keyed on order, so the lambda is rebuilt only when this index holds a different order.
  val onClick: () -> Unit = remember(order) { { viewingOrderId.value = order.id } }
  CustomOrderCard(order, canSeeFinancials, onClick)
}
