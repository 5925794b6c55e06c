package io;

/**
 * A source of text lines, read one at a time.
 */
public interface LineSource {
    /**
     * Reads up to the next line break and returns the line without it. Fails when no line break
     * comes within limit bytes or the source ends first.
     */
    String readLineStrict(long limit);
}
