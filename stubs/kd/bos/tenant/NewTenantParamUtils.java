/* Stand-in for the platform's tenant parameters: read from JVM system properties. */
package kd.bos.tenant;

public class NewTenantParamUtils {

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
