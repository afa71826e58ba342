// Stand-in for the platform API, written from this project's callers: the start. It opens the store, applies the
// seed files, sets the context, runs one job the way the host would, prints its result and dumps tables on request.
package kd.bos.stub;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Run {
    private static final String USAGE = "usage: stubs/run [--seed FILE.sql]... [--user ID] [--org ID] "
            + "[--dump TABLE[,TABLE...]] KIND TARGET [ARGS...]\n"
            + "  task    CLASS [key=value...]\n  op      ENTITY OPKEY ID[,ID...]\n  service NAME METHOD [ARG...]\n"
            + "  call    CLASS.METHOD [ARG...]\n  call    CLASS(ARG...).METHOD [ARG...]";

    private Run() {
    }

    public static void main(String[] argv) throws Exception {
        List<String> seeds = new ArrayList<>();
        List<String> dumps = new ArrayList<>();
        long user = 1L;
        long org = 1L;
        int i = 0;
        for (; i < argv.length && argv[i].startsWith("--"); i += 2) {
            if (i + 1 >= argv.length) {
                fail(USAGE);
            }
            switch (argv[i]) {
                case "--seed":
                    seeds.add(argv[i + 1]);
                    break;
                case "--user":
                    user = Long.parseLong(argv[i + 1]);
                    break;
                case "--org":
                    org = Long.parseLong(argv[i + 1]);
                    break;
                case "--dump":
                    dumps.addAll(Arrays.asList(argv[i + 1].split(",")));
                    break;
                default:
                    fail(USAGE);
            }
        }
        if (argv.length - i < 2) {
            fail(USAGE);
        }
        Store.open();
        for (String seed : seeds) {
            try (Statement st = Store.connection().createStatement()) {
                st.execute("RUNSCRIPT FROM '" + new File(seed).getAbsolutePath().replace("'", "''") + "'");
            }
        }
        RequestContext.get().setCurrUserId(user);
        RequestContext.get().setOrgId(org);
        String kind = argv[i];
        String target = argv[i + 1];
        List<String> args = Arrays.asList(argv).subList(i + 2, argv.length);
        int code = 0;
        try {
            Object result = run(kind, target, args);
            JobClient.awaitDispatched();
            System.out.println(JSON.toJSONString(plain(result, 0), SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));
        } catch (Throwable e) {
            Throwable t = e;
            while (t instanceof InvocationTargetException && t.getCause() != null) {
                t = t.getCause();
            }
            System.out.println(t.getClass().getName() + ": " + t.getMessage());
            code = 1;
        }
        JobClient.awaitDispatched();
        for (String table : dumps) {
            dump(table.trim());
        }
        System.out.flush();
        System.exit(code);
    }

    static Object run(String kind, String target, List<String> args) throws Exception {
        switch (kind) {
            case "task": {
                Map<String, Object> params = new HashMap<>();
                for (String a : args) {
                    int eq = a.indexOf('=');
                    params.put(a.substring(0, Math.max(eq, 0)), eq < 0 ? null : guess(a.substring(eq + 1)));
                }
                AbstractTask task = (AbstractTask) Class.forName(target).getDeclaredConstructor().newInstance();
                task.execute(RequestContext.get(), params);
                return "done";
            }
            case "op": {
                if (args.size() != 2) {
                    fail(USAGE);
                }
                Object[] pks = Arrays.stream(args.get(1).split(",")).map(s -> (Object) Long.valueOf(s.trim())).toArray();
                OperationResult r = OperationServiceHelper.executeOperate(args.get(0), target, pks, OperateOption.create());
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("success", r.isSuccess());
                out.put("successPkIds", r.getSuccessPkIds());
                List<String> messages = new ArrayList<>();
                for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
                    messages.add(info.getMessage());
                }
                out.put("messages", messages);
                out.put("message", r.getMessage());
                return out;
            }
            case "service": {
                if (args.isEmpty()) {
                    fail(USAGE);
                }
                Object[] values = args.subList(1, args.size()).stream().map(Run::guess).toArray();
                return DispatchServiceHelper.invokeBizService("fi", "fa", target, args.get(0), values);
            }
            case "call":
                return call(target, args);
            default:
                fail(USAGE);
                return null;
        }
    }

    /** CLASS.METHOD or CLASS(ARG,...).METHOD; args of a constructor are split at commas outside brackets. */
    static Object call(String target, List<String> args) throws Exception {
        int paren = target.indexOf('(');
        Object receiver = null;
        Class<?> cls;
        String method;
        if (paren >= 0) {
            int close = target.lastIndexOf(')');
            cls = Class.forName(target.substring(0, paren));
            List<String> cargs = splitArgs(target.substring(paren + 1, close));
            Constructor<?> ctor = (Constructor<?>) pick(cls.getConstructors(), null, cargs.size());
            ctor.setAccessible(true);
            receiver = ctor.newInstance(convertAll(ctor, cargs));
            method = target.substring(close + 2);
        } else {
            int dot = target.lastIndexOf('.');
            cls = Class.forName(target.substring(0, dot));
            method = target.substring(dot + 1);
        }
        Method m = (Method) pick(cls.getMethods(), method, args.size());
        if (receiver == null && !Modifier.isStatic(m.getModifiers())) {
            throw new IllegalArgumentException(method + " is not static: use CLASS(ARGS).METHOD");
        }
        Object result = m.invoke(receiver, convertAll(m, args));
        return m.getReturnType() == void.class ? "done" : result;
    }

    private static Executable pick(Executable[] all, String name, int argc) {
        for (Executable e : all) {
            if ((name == null || e.getName().equals(name)) && e.getParameterCount() == argc) {
                return e;
            }
        }
        throw new IllegalArgumentException("no public " + (name == null ? "constructor" : name) + " with " + argc + " arguments");
    }

    private static List<String> splitArgs(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                out.add(s.substring(start, k).trim());
                start = k + 1;
            }
        }
        if (!s.trim().isEmpty()) {
            out.add(s.substring(start).trim());
        }
        return out;
    }

    private static Object[] convertAll(Executable e, List<String> args) throws Exception {
        Type[] types = e.getGenericParameterTypes();
        Object[] values = new Object[args.size()];
        for (int k = 0; k < values.length; k++) {
            values[k] = convert(args.get(k), types[k]);
        }
        return values;
    }

    /** Converts a text argument to the parameter's declared (generic) type. */
    static Object convert(String s, Type type) throws Exception {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (s.equals("null") && !raw.isPrimitive()) {
            return null;
        }
        if (s.startsWith("@") && s.indexOf(':') > 0) {
            String entity = s.substring(1, s.indexOf(':'));
            String[] ids = s.substring(s.indexOf(':') + 1).split(",");
            if (raw.isArray()) {
                Object arr = Array.newInstance(raw.getComponentType(), ids.length);
                for (int k = 0; k < ids.length; k++) {
                    Array.set(arr, k, BusinessDataServiceHelper.loadSingle(Long.valueOf(ids[k].trim()), entity));
                }
                return arr;
            }
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(ids[0].trim()), entity);
        }
        if (raw == String.class || raw == Object.class && !looksJson(s)) {
            return raw == Object.class ? guess(s) : s;
        }
        if (raw == long.class || raw == Long.class) {
            return Long.valueOf(s);
        }
        if (raw == int.class || raw == Integer.class) {
            return Integer.valueOf(s);
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return Boolean.valueOf(s);
        }
        if (raw == BigDecimal.class) {
            return new BigDecimal(s);
        }
        if (Date.class.isAssignableFrom(raw)) {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        }
        if (raw.isEnum()) {
            for (Object c : raw.getEnumConstants()) {
                if (((Enum<?>) c).name().equals(s)) {
                    return c;
                }
            }
        }
        return JSON.parseObject(s, type);
    }

    private static boolean looksJson(String s) {
        return s.startsWith("[") || s.startsWith("{");
    }

    /** A text argument without a declared type: a number, boolean or JSON when it reads as one, else the text. */
    static Object guess(String s) {
        if (s.matches("-?\\d{1,18}")) {
            return Long.valueOf(s);
        }
        if (s.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(s);
        }
        if (s.equals("true") || s.equals("false")) {
            return Boolean.valueOf(s);
        }
        return looksJson(s) ? JSON.parse(s) : s;
    }

    /** Turns entities, collections and arrays into plain maps and lists for printing. */
    static Object plain(Object v, int depth) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (depth > 2) {
                return o.getPkValue();
            }
            Map<String, Object> m = new LinkedHashMap<>();
            for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
                m.put(p.getName(), plain(o.get(p.getName()), depth + 1));
            }
            return m;
        }
        if (v instanceof DynamicObjectCollection || v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object e : (Collection<?>) v) {
                l.add(plain(e, depth));
            }
            return l;
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plain(x, depth)));
            return m;
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int k = 0; k < Array.getLength(v); k++) {
                l.add(plain(Array.get(v, k), depth));
            }
            return l;
        }
        if (v != null && v.getClass().getName().startsWith("kd.") && !(v instanceof Enum)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("class", v.getClass().getName());
            Object bean = JSON.toJSON(v);
            if (bean instanceof Map) {
                ((Map<?, ?>) bean).forEach((k, x) -> m.put(String.valueOf(k), x));
            }
            return m;
        }
        return v;
    }

    static void dump(String table) throws Exception {
        Connection c = Store.connection();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select * from " + table)) {
            ResultSetMetaData md = rs.getMetaData();
            System.out.println("== " + table);
            List<String> names = new ArrayList<>();
            for (int k = 1; k <= md.getColumnCount(); k++) {
                names.add(md.getColumnLabel(k).toLowerCase());
            }
            System.out.println(String.join(" | ", names));
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int k = 1; k <= md.getColumnCount(); k++) {
                    row.add(String.valueOf(rs.getObject(k)));
                }
                System.out.println(String.join(" | ", row));
            }
        }
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(2);
    }
}
