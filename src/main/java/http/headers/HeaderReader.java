/*
 * Reads header lines from a LineSource into a HeaderList and stops at the first empty line, which
 * is not added. All readLine calls on one instance share a single budget that starts at 262144.
 * Each line's character count is subtracted after it is read, and what remains is the limit for
 * the next readLineStrict call. For example, after a 100-character line the next limit is 262044.
 * Companion has no members.
 */
package http.headers;

import http.HeaderList;
import io.LineSource;
import runtime.ConstructorMarker;
import runtime.ParameterChecks;

public final class HeaderReader {
    public static final Companion Companion;
    private final LineSource source;
    private long bytesRemaining;

    static {
        Companion companion = new Companion(null);
        Companion = companion;
    }

    public HeaderReader(LineSource source) {
        ParameterChecks.checkNotNull(source, "source");
        this.source = source;
        this.bytesRemaining = 262144L;
    }

    public final HeaderList readHeaders() {
        HeaderList.Builder result = new HeaderList.Builder();
        while (true) {
            String line = readLine();
            if (line.length() == 0) {
                return result.build();
            }
            result.addLine(line);
        }
    }

    public final String readLine() {
        String line = this.source.readLineStrict(this.bytesRemaining);
        this.bytesRemaining -= (long) line.length();
        return line;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }
}
