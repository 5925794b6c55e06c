/*
 * Turns a Throwable and its cause chain into a chain of ErrorReports, one per throwable, each
 * holding the localized message, class name and converted stack trace. wrap builds them from the
 * innermost cause outward, so each report's cause already exists when it is constructed.
 */
package errors;

import java.util.Stack;

public class ErrorReport {
    public final String message;
    public final String type;
    public final StackTraceElement[] stackTrace;
    public final ErrorReport cause;

    private ErrorReport(String message, String type, StackTraceElement[] stackTrace, ErrorReport cause) {
        this.message = message;
        this.type = type;
        this.stackTrace = stackTrace;
        this.cause = cause;
    }

    public static ErrorReport wrap(Throwable thr, StackTraceConverter stackTraceConverter) {
        // Collect the cause chain so the reports can be built from the innermost cause outward
        Stack chain = new Stack();
        for (Throwable it = thr; it != null; it = it.getCause()) {
            chain.push(it);
        }

        ErrorReport report = null;
        while (!chain.isEmpty()) {
            // For A caused by B, B is popped first and gets a null cause, then A gets B's report
            // as its cause.
            Throwable current = (Throwable)chain.pop();
            report = new ErrorReport(current.getLocalizedMessage(), current.getClass().getName(), stackTraceConverter.convert(current.getStackTrace()), report);
        }
        // Returns the report for thr itself, or null when thr is null.
        return report;
    }
}
