// Stand-in for the platform API, written from this project's callers: calls a service by name. This application's
// services are looked up in fa-services.txt; the services of other applications that the code calls have plain
// stand-ins in kd.bos.stub.app, chosen by application id. As across a remote call, each argument is converted to
// the declared parameter type when it is not one already.
package kd.bos.servicehelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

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

    /**
     * The service is made through its constructor with the fewest parameters that leaves the method the rest of
     * the arguments; a class without a constructor free of parameters takes the first arguments for it.
     */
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
        Class<?> type = Registry.type(className);
        Constructor<?>[] constructors = type.getConstructors();
        Arrays.sort(constructors, Comparator.comparingInt(Constructor::getParameterCount));
        try {
            for (Constructor<?> constructor : constructors) {
                int used = constructor.getParameterCount();
                for (Method method : type.getMethods()) {
                    if (method.getName().equals(methodName) && used + method.getParameterCount() == all.length) {
                        Object service = constructor.newInstance(
                                convert(constructor.getGenericParameterTypes(), Arrays.copyOf(all, used)));
                        return method.invoke(service,
                                convert(method.getGenericParameterTypes(), Arrays.copyOfRange(all, used, all.length)));
                    }
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("No method " + methodName + " of service " + serviceName + " takes "
                + all.length + " arguments.");
    }

    private static Object[] convert(Type[] types, Object[] args) {
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> raw = TypeUtils.getClass(types[i]);
            boolean fits = args[i] == null || !raw.isPrimitive() && raw.isInstance(args[i]);
            converted[i] = fits ? args[i] : TypeUtils.cast(args[i], types[i], ParserConfig.getGlobalInstance());
        }
        return converted;
    }
}
