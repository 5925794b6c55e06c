/*
 * Converts strings to byte arrays and back, using the same charset constant in both directions;
 * Base64.encode uses fromUtf8Bytes to turn its output bytes into a String.
 */
package encoding;

public abstract class Utf8Strings {
    public static final byte[] toUtf8Bytes(String str) {
        F4.m_2.f(str, "<this>");
        byte[] bytes = str.getBytes(N4.d_2.b);
        F4.m_2.e(bytes, "this as java.lang.String).getBytes(charset)");
        return bytes;
    }

    public static final String fromUtf8Bytes(byte[] bytes) {
        F4.m_2.f(bytes, "<this>");
        return new String(bytes, N4.d_2.b);
    }
}
