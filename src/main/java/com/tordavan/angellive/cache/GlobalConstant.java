/*
 * Holds one mutable static string set shared across the whole process.
 */
package com.tordavan.angellive.cache;

import java.util.HashSet;
import java.util.Set;

public class GlobalConstant {

    public static Set<String> unconsumeBillSet = new HashSet<>();

}
