/*
 * Encodes bytes to Base64 text with a chosen 64-character alphabet and '=' padding, and decodes
 * Base64 text back to bytes. encode turns each three-byte group into four characters and then
 * handles a one- or two-byte tail. decode gathers six bits per character and emits three bytes for
 * every four characters. The two alphabet tables are built once in the static initializer; decode
 * does not use them and accepts characters from both alphabets.
 */
package encoding;

import java.util.Arrays;

import p5.f_2;

public abstract class Base64 {
    private static final byte[] STANDARD_MAP;
    private static final byte[] URL_SAFE_MAP;

    /**
     * Bit 1 of mask replaces the map argument with the standard alphabet; obj is not read.
     */
    public static String encode$default(byte[] data, byte[] map, int mask, Object obj) {
        byte[] alphabet;
        if ((mask & 1) != 0) {
            alphabet = STANDARD_MAP;
        } else {
            alphabet = map;
        }
        return encode(data, alphabet);
    }

    public static final String encode(byte[] data, byte[] map) {
        F4.m_2.f(data, "<this>");
        F4.m_2.f(map, "map");
        // The output holds four characters for each started group of three input bytes: 5 input
        // bytes give (5+2)/3 = 2 groups, so 8 output bytes.
        int length = (data.length + 2) / 3;
        byte[] out = new byte[length * 4];
        // fullLength is the input length rounded down to a multiple of three; for 5 bytes it is 3,
        // which leaves a tail of 2 for the switch below.
        int fullLength = data.length - (data.length % 3);
        int readPos = 0;
        int writePos = 0;
        while (readPos < fullLength) {
            byte b0 = data[readPos];
            byte b1 = data[readPos + 1];
            int nextRead = readPos + 3;
            byte b2 = data[readPos + 2];
            // Masking with 255 reads each byte as unsigned, so a negative byte cannot sign-extend
            // into the index; each of the four indices takes six bits of the 24-bit group.
            out[writePos] = map[(b0 & 255) >> 2];
            out[writePos + 1] = map[((b0 & 3) << 4) | ((b1 & 255) >> 4)];
            int lastPos = writePos + 3;
            out[writePos + 2] = map[((b1 & 15) << 2) | ((b2 & 255) >> 6)];
            writePos += 4;
            out[lastPos] = map[b2 & 63];
            readPos = nextRead;
        }
        // A one-byte tail yields two characters and two '=' (61), and a two-byte tail yields three
        // characters and one '='. With no tail nothing is added, so empty input gives an empty
        // string.
        switch (data.length - fullLength) {
            case 1: {
                byte b0 = data[readPos];
                out[writePos] = map[(b0 & 255) >> 2];
                int padPos = writePos + 2;
                out[writePos + 1] = map[(b0 & 3) << 4];
                writePos += 3;
                out[writePos] = 61;
                out[padPos] = 61;
                break;
            }
            case 2: {
                byte b0 = data[readPos];
                byte b1 = data[readPos + 1];
                out[writePos] = map[(b0 & 255) >> 2];
                int thirdPos = writePos + 2;
                out[writePos + 1] = map[((b0 & 3) << 4) | ((b1 & 255) >> 4)];
                writePos += 3;
                out[thirdPos] = map[(b1 & 15) << 2];
                out[writePos] = 61;
                break;
            }
        }
        return Utf8Strings.fromUtf8Bytes(out);
    }

    public static final byte[] decode(String str) {
        int value;
        F4.m_2.f(str, "<this>");
        int length = str.length();
        // Trailing padding and whitespace are trimmed first, so "TWE=\n" is decoded as the three
        // characters "TWE".
        while (length > 0) {
            char charAt = str.charAt(length - 1);
            if (charAt != '=' && charAt != '\n' && charAt != '\r' && charAt != ' ' && charAt != '\t') {
                break;
            }
            length--;
        }
        int charCount = 0;
        // length*6/8 is computed in long so that a large length cannot overflow int; the result is
        // an upper bound that inner whitespace or a short tail can leave partly unused.
        byte[] out = new byte[(int) (((((long) length) * ((long) 6)) / ((long) 8)))];
        int word = 0;
        int writePos = 0;
        for (int index = 0; index < length; index++) {
            char charAt2 = str.charAt(index);
            // The ranges map 'A'-'Z' to 0-25, 'a'-'z' to 26-51 ('a' minus 'G' is 97-71 = 26) and
            // '0'-'9' to 52-61 ('0' is 48, plus 4).
            if ('A' <= charAt2 && charAt2 < '[') {
                value = charAt2 - 'A';
            } else if ('a' <= charAt2 && charAt2 < '{') {
                value = charAt2 - 'G';
            } else if ('0' <= charAt2 && charAt2 < ':') {
                value = charAt2 + 4;
            } else if (charAt2 == '+' || charAt2 == '-') {
                value = 62;
            } else if (charAt2 != '/' && charAt2 != '_') {
                if (charAt2 != '\n' && charAt2 != '\r' && charAt2 != ' ' && charAt2 != '\t') {
                    return null;
                }
                // Whitespace inside the input is skipped.
                continue;
            } else {
                value = 63;
            }
            // word is never cleared; older bits shift above the bytes that get extracted, so only
            // its low 24 bits matter at each full group.
            word = (word << 6) | value;
            int nextCount = charCount + 1;
            // Every four characters yield three bytes.
            if (nextCount % 4 == 0) {
                int secondPos = writePos + 1;
                out[writePos] = (byte) (word >> 16);
                writePos = secondPos + 1;
                out[secondPos] = (byte) (word >> 8);
                out[writePos] = (byte) word;
                writePos++;
            }
            charCount = nextCount;
        }
        // A single leftover character carries only six bits, too few for a byte, so the input is
        // rejected; two leftovers give one byte and three give two.
        int remainder = charCount % 4;
        if (remainder == 1) {
            return null;
        }
        if (remainder == 2) {
            int nextPos = writePos + 1;
            // With two leftover characters, word holds 12 new bits; shifting left 12 and then
            // right 16 keeps their top 8, and the byte cast drops older bits.
            out[writePos] = (byte) ((word << 12) >> 16);
            writePos = nextPos;
        } else if (remainder == 3) {
            // Three leftover characters hold 18 bits; shifting by 6 aligns them as a 24-bit group
            // whose top two bytes are written, and the 2 spare bits are dropped.
            int shifted = word << 6;
            int secondPos = writePos + 1;
            out[writePos] = (byte) (shifted >> 16);
            out[secondPos] = (byte) (shifted >> 8);
            writePos = secondPos + 1;
        }
        // For "TWE" the buffer is 3*6/8 = 2 bytes and exactly 2 are written, so the array is
        // returned without copying; otherwise it is trimmed to writePos.
        if (writePos == out.length) {
            return out;
        }
        byte[] copyOf = Arrays.copyOf(out, writePos);
        F4.m_2.e(copyOf, "copyOf(this, newSize)");
        return copyOf;
    }

    static {
        // The two alphabets share their first 62 characters and differ only in the symbols for
        // values 62 and 63.
        f_2.a_2 factory = f_2.d;
        STANDARD_MAP = factory.d("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").o();
        URL_SAFE_MAP = factory.d("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_").o();
    }
}
