package com.cyvetor.biziaapp

// Maps a list index to the key of the order at that index.
public class CustomOrderItemsKey(
  private val key: Function1<CustomOrderCloud, Any>,
  private val items: List<CustomOrderCloud>,
) : Function1<Int, Any> {
  /**
   * Index must lie within items; Compose requires every returned key unique.
   */
  public override operator fun invoke(index: Int): Any = key(items[index])
}
