/* Stand-in for the platform's trace span: keeps its tags and logs its duration at debug level when closed. */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TraceSpan implements AutoCloseable {

    private final String name;
    private final long start = System.nanoTime();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String type, String operation) {
        this.name = type + "." + operation;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        Logger logger = Logger.getLogger(TraceSpan.class);
        if (logger.isDebugEnabled()) {
            logger.debug(name + " " + tags + " " + (System.nanoTime() - start) / 1000 + "us");
        }
    }
}
