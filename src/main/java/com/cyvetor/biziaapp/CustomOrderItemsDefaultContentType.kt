package com.cyvetor.biziaapp

// Default content type for list items: every item has no content type.
public object CustomOrderItemsDefaultContentType : Function1<Any?, Nothing?> {
  /**
   * Nothing? admits only null, so this never yields a content type.
   */
  public override operator fun invoke(item: Any?): Nothing? = null
}
