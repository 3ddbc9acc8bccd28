/*
 * Stand-in for the platform's extension registry. Extensions of a type are named in the classpath
 * resource "extensions/<type's full name>.properties" (name=implementing class).
 */
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ExtensionFactory<T> {

    private final Properties names = new Properties();

    private ExtensionFactory(Class<T> type) throws IOException {
        try (InputStream in = type.getClassLoader().getResourceAsStream("extensions/" + type.getName() + ".properties")) {
            if (in != null) {
                names.load(in);
            }
        }
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) throws IOException {
        return new ExtensionFactory<>(type);
    }

    public boolean existsExtension(String name) {
        return names.containsKey(name);
    }

    @SuppressWarnings("unchecked")
    public T getExtension(String name) throws ReflectiveOperationException {
        return (T) Class.forName(names.getProperty(name)).getDeclaredConstructor().newInstance();
    }
}
