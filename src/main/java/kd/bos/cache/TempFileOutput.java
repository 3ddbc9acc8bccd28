package kd.bos.cache;

import java.io.OutputStream;

/**
 * Placeholder until issue 8.
 */
public class TempFileOutput extends OutputStream {

    @Override
    public void write(int b) {
        throw new UnsupportedOperationException("issue 8");
    }
}
