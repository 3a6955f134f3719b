package com.cyvetor.biziaapp

// Maps a list index to the content type of the order at that index.
public class CustomOrderItemsContentType(
  private val contentType: Function1<CustomOrderCloud, Any?>,
  private val items: List<CustomOrderCloud>,
) : Function1<Int, Any?> {
  /**
   * Index must lie within items, or get throws IndexOutOfBoundsException.
   */
  public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
