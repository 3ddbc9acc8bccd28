/* Stand-in for the platform's size formatter: bytes as B, KB, MB or GB with two decimals. */
package kd.bos.redis.analysis;

public class Sizes {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    public static String format(long bytes) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.2f%s", value, UNITS[unit]);
    }
}
