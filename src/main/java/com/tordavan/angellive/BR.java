package com.tordavan.angellive;

/**
 * A generated class for the data binding.
 */
public class BR {
  /**
   * In data binding notifications, id 0 stands for all bindable properties.
   */
  public static final int _all = 0;
}
