/*
 * Preference value formatter that hands every value to PreferenceHelper.formatAsString and returns
 * that result.
 */
package com.zenvira.library.views;

public final class PreferenceValueStringFormatter implements PreferenceHelper.PreferenceValueFormatter {
    @Override public final String formatValue(Object obj) {
        return PreferenceHelper.formatAsString(obj);
    }
}
