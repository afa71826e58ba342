// Stand-in for the platform API, written from this project's callers: reads the product's plain registry files
// (operation plug-ins, services) from the classpath and creates the classes they name.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
    private static final Map<String, List<String[]>> FILES = new ConcurrentHashMap<>();

    private Registry() {
    }

    /** The lines of a registry file split at white space; blank lines and lines starting with # are left out. */
    public static List<String[]> lines(String resource) {
        return FILES.computeIfAbsent(resource, Registry::read);
    }

    private static List<String[]> read(String resource) {
        List<String[]> lines = new ArrayList<>();
        try (InputStream in = loader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("registry " + resource + " is not on the classpath");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    lines.add(line.split("\\s+"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }

    public static Class<?> type(String className) {
        try {
            return Class.forName(className, true, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new instance through the public constructor without parameters. */
    public static Object newInstance(String className) {
        try {
            return type(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader == null ? Registry.class.getClassLoader() : loader;
    }
}
