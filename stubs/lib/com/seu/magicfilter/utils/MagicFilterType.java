// Stand-in for com.seu.magicfilter.utils.MagicFilterType (MagicFilter, part of the yasea publisher, not
// served here): the camera filters the app switches between. Only the constants the app uses.
package com.seu.magicfilter.utils;

public enum MagicFilterType {
    NONE,
    BEAUTY
}
