// Stand-in for the platform API, written from this project's callers: calls a service by name. This application's
// services are looked up in fa-services.txt; the services of other applications that the code calls have plain
// stand-ins in kd.bos.stub.app, chosen by application id.
package kd.bos.servicehelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.stub.Registry;

public final class DispatchServiceHelper {
    private static final String REGISTRY = "fa-services.txt";
    private static final Map<String, String> OTHER_APPS = new HashMap<>();

    static {
        OTHER_APPS.put("ai", "kd.bos.stub.app.DapCommonOperationService");
        OTHER_APPS.put("dmw", "kd.bos.stub.app.MigrateService");
    }

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        return invokeService(cloudId, appId, serviceName, methodName, args);
    }

    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        String className = OTHER_APPS.get(appId);
        for (String[] line : Registry.lines(REGISTRY)) {
            if (line[0].equals(serviceName)) {
                className = line[1];
            }
        }
        if (className == null) {
            throw new IllegalArgumentException("No service " + serviceName + " in application " + appId + ".");
        }
        Object[] all = args == null ? new Object[0] : args;
        try {
            Class<?> type = Registry.type(className);
            Constructor<?> chosen = null;
            for (Constructor<?> constructor : type.getConstructors()) {
                int n = constructor.getParameterCount();
                if (n <= all.length && fits(constructor.getParameterTypes(), Arrays.copyOf(all, n))
                        && (chosen == null || n < chosen.getParameterCount())) {
                    chosen = constructor;
                }
            }
            if (chosen == null) {
                throw new IllegalArgumentException("No constructor of " + className + " takes these arguments.");
            }
            int used = chosen.getParameterCount();
            Object service = chosen.newInstance(Arrays.copyOf(all, used));
            Object[] rest = Arrays.copyOfRange(all, used, all.length);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && fits(method.getParameterTypes(), rest)) {
                    return method.invoke(service, rest);
                }
            }
            throw new IllegalArgumentException("No method " + methodName + " on service " + serviceName + ".");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Object arg = args[i];
            Class<?> t = types[i];
            if (arg == null ? t.isPrimitive() : !box(t).isInstance(arg)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        return t == char.class ? Character.class : t == short.class ? Short.class : t == byte.class ? Byte.class : Float.class;
    }
}
