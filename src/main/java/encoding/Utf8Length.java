/*
 * Counts how many bytes a range of a String would take in UTF-8 without encoding it, walking the
 * UTF-16 chars once and adding 1 to 4 bytes per code point. The $default variant fills in the
 * whole-string range before delegating.
 */
package encoding;

public abstract class Utf8Length {
    // Applies the default arguments selected by the mask bits.
    public static long utf8Length$default(String str, int beginIndex, int endIndex, int mask, Object obj) {
        // Bit 1 sets beginIndex to 0 and bit 2 sets endIndex to str.length(); obj is not read.
        if ((mask & 1) != 0) {
            beginIndex = 0;
        }
        if ((mask & 2) != 0) {
            endIndex = str.length();
        }
        return utf8Length(str, beginIndex, endIndex);
    }

    public static final long utf8Length(String str, int beginIndex, int endIndex) {
        int charBytes;
        F4.m_2.f(str, "<this>");
        // The range is checked in this order, and each failure throws IllegalArgumentException:
        // beginIndex below 0, then endIndex below beginIndex, then endIndex past the end. An empty
        // range returns 0.
        if (beginIndex >= 0) {
            if (endIndex >= beginIndex) {
                if (endIndex <= str.length()) {
                    long byteCount = 0;
                    int index = beginIndex;
                    while (index < endIndex) {
                        char charAt = str.charAt(index);
                        if (charAt < 128) {
                            byteCount++;
                        } else {
                            // Chars below 2048 take two bytes, and other chars outside the
                            // surrogate range 55296-57343 take three; for "a€" the count is 1 + 3
                            // = 4.
                            if (charAt < 2048) {
                                charBytes = 2;
                            } else if (charAt < 55296 || charAt > 57343) {
                                charBytes = 3;
                            } else {
                                int next = index + 1;
                                // At the end of the range nextChar becomes 0, so a high surrogate
                                // cut off by endIndex counts as a lone surrogate of one byte.
                                char nextChar = next < endIndex ? str.charAt(next) : 0;
                                // A valid surrogate pair takes 4 bytes; a lone surrogate counts as 1.
                                if (charAt > 56319 || nextChar < 56320 || nextChar > 57343) {
                                    byteCount++;
                                    // Only the current char is consumed, so the following char is
                                    // examined on its own in the next pass; continue skips the
                                    // shared index++ below.
                                    index = next;
                                } else {
                                    // A high surrogate followed by a low one forms one
                                    // supplementary code point, such as an emoji, and takes four
                                    // bytes for its two chars.
                                    byteCount += 4;
                                    index += 2;
                                }
                                continue;
                            }
                            byteCount += (long) charBytes;
                        }
                        index++;
                    }
                    return byteCount;
                }
                throw new IllegalArgumentException(("endIndex > string.length: " + endIndex + " > " + str.length()).toString());
            }
            throw new IllegalArgumentException(("endIndex < beginIndex: " + endIndex + " < " + beginIndex).toString());
        }
        throw new IllegalArgumentException(("beginIndex < 0: " + beginIndex).toString());
    }
}
