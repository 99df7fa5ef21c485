/*
 * Declares an empty class with no fields or methods.
 */
package com.tordavan.angellive;

public class DataBindingInfo {
}
