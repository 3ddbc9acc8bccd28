/* Stand-in for the platform's tracer: opens a span for one operation. */
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String operation) {
        return new TraceSpan(type, operation);
    }
}
