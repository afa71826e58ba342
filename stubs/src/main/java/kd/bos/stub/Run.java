// Stand-in for the platform API, written from this project's callers: the start. It opens the store, applies the
// seed files, sets the context, runs one job the way the host would, prints its result and dumps tables on request.
package kd.bos.stub;

import java.io.File;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Run {
    private static final String USAGE = "usage: stubs/run [--seed FILE.sql]... [--user ID] [--org ID] "
            + "[--dump TABLE[,TABLE...]] KIND TARGET [ARGS...]\n"
            + "  task    CLASS [key=value...]\n  op      ENTITY OPKEY ID[,ID...]\n  service NAME METHOD [ARG...]\n"
            + "  call    CLASS.METHOD [ARG...] | CLASS(ARG...).METHOD [ARG...], then +METHOD [ARG...] (same object)\n"
            + "          or .METHOD [ARG...] (last result); an ARG may be CLASS(ARG...) or @entity:id[,id...]";

    /** Entity arguments and argument objects of the call, with the method or class they went to, in order. */
    private static final List<Object[]> SHOWN = new ArrayList<>();
    private static final Map<String, DynamicObject> LOADED = new HashMap<>();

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
        try (PreparedStatement ps = Store.connection().prepareStatement("select fname from t_sec_user where fid = ?")) {
            ps.setLong(1, user);
            try (ResultSet rs = ps.executeQuery()) {
                RequestContext.get().setUserName(rs.next() ? rs.getString(1) : null);
            }
        }
        RequestContext.get().setOrgId(org);
        String kind = argv[i];
        String target = argv[i + 1];
        List<String> args = Arrays.asList(argv).subList(i + 2, argv.length);
        int code = 0;
        try {
            Object result = run(kind, target, args);
            JobClient.awaitDispatched();
            print(result);
            for (Object[] shown : SHOWN) {
                System.out.println("== argument of " + shown[1]);
                print(shown[0]);
            }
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
                return DispatchServiceHelper.invokeBizService("fi", "fa", target, args.get(0),
                        serviceArgs(target, args.get(0), args.subList(1, args.size())));
            }
            case "call":
                return call(target, args);
            default:
                fail(USAGE);
                return null;
        }
    }

    /**
     * The service's arguments converted to the types of its constructor and method, found as the dispatcher finds
     * them: the constructor with the fewest parameters that leaves the method the rest.
     */
    private static Object[] serviceArgs(String name, String method, List<String> args) throws Exception {
        for (String[] line : Registry.lines("fa-services.txt")) {
            if (!line[0].equals(name)) {
                continue;
            }
            Constructor<?>[] ctors = Registry.type(line[1]).getConstructors();
            Arrays.sort(ctors, Comparator.comparingInt(Constructor::getParameterCount));
            for (Constructor<?> c : ctors) {
                int used = c.getParameterCount();
                if (used <= args.size() && Arrays.stream(c.getDeclaringClass().getMethods()).anyMatch(
                        m -> m.getName().equals(method) && m.getParameterCount() == args.size() - used)) {
                    List<Object> values = new ArrayList<>(Arrays.asList(convertAll(c, prepare(args.subList(0, used), null))));
                    Object[] rest = new Object[1];
                    pick(Arrays.asList(c.getDeclaringClass().getMethods()), method, prepare(args.subList(used, args.size()), null), rest);
                    values.addAll(Arrays.asList((Object[]) rest[0]));
                    return values.toArray();
                }
            }
        }
        return args.stream().map(Run::guess).toArray();
    }

    /**
     * CLASS.METHOD or CLASS(ARG,...).METHOD, then further steps: +METHOD [ARG...] on the same object (or class),
     * .METHOD [ARG...] on the last result. Entity arguments are kept to be shown as they stand after the call.
     */
    static Object call(String target, List<String> args) throws Exception {
        int paren = target.indexOf('(');
        Object receiver = null;
        Class<?> cls;
        String method;
        if (paren >= 0) {
            int close = target.lastIndexOf(')');
            receiver = construct(target.substring(0, close + 1), true);
            cls = receiver.getClass();
            method = target.substring(close + 2);
        } else {
            int dot = target.lastIndexOf('.');
            cls = Class.forName(target.substring(0, dot));
            method = target.substring(dot + 1);
        }
        Object self = receiver;
        Class<?> selfClass = cls;
        Object result = null;
        int from = 0;
        while (true) {
            int to = from;
            while (to < args.size() && !args.get(to).matches("[+.][A-Za-z_$][\\w$]*")) {
                to++;
            }
            Object[] values = new Object[1];
            Method m = (Method) pick(methods(cls), method, prepare(args.subList(from, to), method), values);
            if (receiver == null && !Modifier.isStatic(m.getModifiers())) {
                throw new IllegalArgumentException(method + " is not static: use CLASS(ARGS).METHOD");
            }
            for (Object v : (Object[]) values[0]) {
                keep(v, method);
            }
            result = m.invoke(receiver, (Object[]) values[0]);
            result = m.getReturnType() == void.class ? "done" : result;
            if (to == args.size()) {
                return result;
            }
            String step = args.get(to);
            receiver = step.startsWith("+") ? self : result;
            cls = step.startsWith("+") ? selfClass : result == null ? null : result.getClass();
            if (cls == null) {
                throw new IllegalArgumentException(method + " returned null: no " + step);
            }
            method = step.substring(1);
            from = to + 1;
        }
    }

    /**
     * CLASS(ARG,...): a constructor of the class, public or not, chosen by the arguments that convert. An operation
     * plug-in is initialized with an empty result, as the host does before its events.
     */
    static Object construct(String text, boolean keepArgs) throws Exception {
        int paren = text.indexOf('(');
        Class<?> cls = Class.forName(text.substring(0, paren));
        Object[] values = new Object[1];
        Constructor<?> ctor = (Constructor<?>) pick(Arrays.asList(cls.getDeclaredConstructors()), null,
                prepare(splitArgs(text.substring(paren + 1, text.length() - 1)), keepArgs ? cls.getSimpleName() : null), values);
        for (Object v : keepArgs ? (Object[]) values[0] : new Object[0]) {
            keep(v, cls.getSimpleName());
        }
        Object made = ctor.newInstance((Object[]) values[0]);
        if (made instanceof AbstractOperationServicePlugIn) {
            ((AbstractOperationServicePlugIn) made).initialize(null, new OperationResult());
        }
        return made;
    }

    /** Every method of the class and its superclasses, public or not, an overridden one once. */
    private static List<Executable> methods(Class<?> cls) {
        Map<String, Executable> all = new LinkedHashMap<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                all.putIfAbsent(m.getName() + Arrays.toString(m.getParameterTypes()), m);
            }
        }
        for (Method m : cls.getMethods()) {
            all.putIfAbsent(m.getName() + Arrays.toString(m.getParameterTypes()), m);
        }
        return new ArrayList<>(all.values());
    }

    /**
     * An argument written CLASS(ARG,...) is made at once (and kept to show after the call, where given); the others
     * stay text, converted per candidate.
     */
    private static List<Object> prepare(List<String> args, String where) throws Exception {
        List<Object> out = new ArrayList<>();
        for (String a : args) {
            if (a.matches("(?s)([a-z_$][\\w$]*\\.)+[A-Z][\\w$]*\\(.*\\)")) {
                Made made = new Made(construct(a, false));
                if (where != null) {
                    SHOWN.add(new Object[]{made.value, where});
                }
                out.add(made);
            } else {
                out.add(a);
            }
        }
        return out;
    }

    /** An argument already made from CLASS(ARG,...). */
    private static final class Made {
        final Object value;

        Made(Object value) {
            this.value = value;
        }
    }

    /**
     * The one constructor or method of the name and count whose arguments all convert (the converted values go to
     * values[0]); where several do, the one whose parameters are all narrower than the others'.
     */
    private static Executable pick(List<Executable> all, String name, List<Object> args, Object[] values) {
        Map<Executable, Object[]> fits = new LinkedHashMap<>();
        Exception why = null;
        for (Executable e : all) {
            if ((name == null || e.getName().equals(name)) && e.getParameterCount() == args.size() && !e.isSynthetic()) {
                try {
                    fits.put(e, convertAll(e, args));
                } catch (Exception x) {
                    why = x;
                }
            }
        }
        List<Executable> best = new ArrayList<>(fits.keySet());
        best.removeIf(b -> fits.keySet().stream().anyMatch(a -> a != b && narrower(a, b)));
        String what = (name == null ? "constructor" : name) + " with " + args.size() + " arguments";
        if (best.size() != 1) {
            throw new IllegalArgumentException(best.isEmpty() ? "no " + what + " takes these arguments"
                    + (why == null ? "" : ": " + why) : "more than one " + what + " takes these arguments: " + best);
        }
        try {
            best.get(0).setAccessible(true);
        } catch (RuntimeException e) {
            // a member the platform's own modules keep closed: called as it is
        }
        values[0] = fits.get(best.get(0));
        return best.get(0);
    }

    private static boolean narrower(Executable a, Executable b) {
        Class<?>[] pa = a.getParameterTypes();
        Class<?>[] pb = b.getParameterTypes();
        for (int k = 0; k < pa.length; k++) {
            if (!box(pb[k]).isAssignableFrom(box(pa[k]))) {
                return false;
            }
        }
        return !Arrays.equals(pa, pb);
    }

    private static Class<?> box(Class<?> c) {
        return c.isPrimitive() ? Array.get(Array.newInstance(c, 1), 0).getClass() : c;
    }

    private static List<String> splitArgs(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '[' || c == '{' || c == '(') {
                depth++;
            } else if (c == ']' || c == '}' || c == ')') {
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

    private static Object[] convertAll(Executable e, List<?> args) throws Exception {
        Type[] types = e.getGenericParameterTypes();
        if (types.length != args.size()) {
            // an inner class's constructor: its declared types leave out the outer instance
            types = e.getParameterTypes();
        }
        Object[] values = new Object[args.size()];
        for (int k = 0; k < values.length; k++) {
            values[k] = convert(args.get(k), types[k]);
        }
        return values;
    }

    /** Converts an argument to the parameter's declared (generic) type, or throws when it does not fit. */
    static Object convert(Object arg, Type type) throws Exception {
        Class<?> raw = raw(type);
        if (arg instanceof Made) {
            Object v = ((Made) arg).value;
            if (v != null && !box(raw).isInstance(v)) {
                throw new IllegalArgumentException(v.getClass().getName() + " is no " + raw.getName());
            }
            return v;
        }
        String s = (String) arg;
        if (s.equals("null") && !raw.isPrimitive()) {
            return null;
        }
        if (s.startsWith("@") && s.indexOf(':') > 0) {
            return entities(s, type);
        }
        if (raw == String.class || raw == Object.class) {
            return raw == Object.class ? guess(s) : s;
        }
        if (raw == long.class || raw == Long.class) {
            return Long.valueOf(s);
        }
        if (raw == int.class || raw == Integer.class) {
            return Integer.valueOf(s);
        }
        if (raw == boolean.class || raw == Boolean.class) {
            if (!s.equals("true") && !s.equals("false")) {
                throw new IllegalArgumentException(s + " is no boolean");
            }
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
            throw new IllegalArgumentException(s + " is no " + raw.getName());
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw) || raw == Character.class) {
            return TypeUtils.cast(s, raw, ParserConfig.getGlobalInstance());
        }
        if (!looksJson(s)) {
            throw new IllegalArgumentException(s + " is no " + raw.getName());
        }
        if (raw == ReportQueryParam.class) {
            return reportParam(JSON.parseObject(s, Feature.SupportAutoType));
        }
        return longs(JSON.parseObject(s, type), type);
    }

    /**
     * @entity:id as the loaded entity; @entity:id,id as an array or list of them, as the parameter takes it. Within one
     * run the same entity and id give the same object, so that later steps see what earlier ones did to it.
     */
    private static Object entities(String s, Type type) {
        Class<?> raw = raw(type);
        String entity = s.substring(1, s.indexOf(':'));
        List<DynamicObject> loaded = new ArrayList<>();
        for (String id : s.substring(s.indexOf(':') + 1).split(",")) {
            loaded.add(LOADED.computeIfAbsent(entity + ":" + id.trim(),
                    k -> BusinessDataServiceHelper.loadSingle(Long.valueOf(id.trim()), entity)));
        }
        if (raw.isArray() && DynamicObject.class.isAssignableFrom(raw.getComponentType())) {
            return loaded.toArray((Object[]) Array.newInstance(raw.getComponentType(), loaded.size()));
        }
        if (raw == ExtendedDataEntity[].class) {
            // as the host hands a validator the bills of an operation, each with its index
            ExtendedDataEntity[] bills = new ExtendedDataEntity[loaded.size()];
            for (int k = 0; k < bills.length; k++) {
                bills[k] = new ExtendedDataEntity(loaded.get(k), k);
            }
            return bills;
        }
        if (Collection.class.isAssignableFrom(raw) && DynamicObject.class.isAssignableFrom(raw(element(type, 0)))) {
            Collection<DynamicObject> c = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>()
                    : raw.isAssignableFrom(DynamicObjectCollection.class) ? new DynamicObjectCollection() : new ArrayList<>();
            c.addAll(loaded);
            return c;
        }
        if (raw.isAssignableFrom(DynamicObject.class) && loaded.size() == 1) {
            return loaded.get(0);
        }
        throw new IllegalArgumentException(s + " is no " + type.getTypeName());
    }

    /**
     * A report query from JSON {"filter": {name: value...}, "customParam": {...}, "otherEntryFilter": {name: [...]}}:
     * an "@entity:id" value is loaded, an array of them is an entity collection; rows of "otherEntryFilter" may name
     * their class with "@type".
     */
    private static ReportQueryParam reportParam(JSONObject json) {
        ReportQueryParam param = new ReportQueryParam();
        JSONObject filter = json.getJSONObject("filter");
        for (Map.Entry<String, Object> e : filter == null ? Collections.<Map.Entry<String, Object>>emptySet() : filter.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String && ((String) v).matches("@\\w+:\\d+")) {
                v = entities((String) v, DynamicObject.class);
            } else if (v instanceof List && !((List<?>) v).isEmpty()
                    && ((List<?>) v).stream().allMatch(x -> x instanceof String && ((String) x).matches("@\\w+:\\d+"))) {
                DynamicObjectCollection c = new DynamicObjectCollection();
                ((List<?>) v).forEach(x -> c.add((DynamicObject) entities((String) x, DynamicObject.class)));
                v = c;
            }
            param.getFilter().addFilterItem(e.getKey(), longs(v, Object.class));
        }
        JSONObject custom = json.getJSONObject("customParam");
        if (custom != null) {
            custom.forEach((k, v) -> param.getCustomParam().put(k, longs(v, Object.class)));
        }
        JSONObject other = json.getJSONObject("otherEntryFilter");
        if (other != null) {
            other.forEach((k, v) -> param.getFilter().getOtherEntryFilter().put(k, (JSONArray) longs(v, Object.class)));
        }
        return param;
    }

    private static Class<?> raw(Type type) {
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof WildcardType) {
            return raw(((WildcardType) type).getUpperBounds()[0]);
        }
        return type instanceof Class ? (Class<?>) type : type instanceof GenericArrayType ? Object[].class : Object.class;
    }

    /** The k-th type argument of a collection or map type, or the component type of an array; else Object. */
    private static Type element(Type type, int k) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[k];
        }
        if (type instanceof GenericArrayType) {
            return ((GenericArrayType) type).getGenericComponentType();
        }
        return type instanceof Class && ((Class<?>) type).isArray() ? ((Class<?>) type).getComponentType() : Object.class;
    }

    /**
     * Whole JSON numbers where the declared type says no more than Object (elements of Object[], List<Object>,
     * Set<Object>, values and number-like keys of Map<Object,...>) become Long, as the product's callers pass them.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object longs(Object v, Type type) {
        Class<?> raw = raw(type);
        if (raw == Object.class && (v instanceof Integer || v instanceof Short || v instanceof BigInteger)) {
            return ((Number) v).longValue();
        }
        if (v instanceof List) {
            List l = (List) v;
            for (int k = 0; k < l.size(); k++) {
                l.set(k, longs(l.get(k), element(type, 0)));
            }
        } else if (v instanceof Collection) {
            List copy = new ArrayList((Collection) v);
            ((Collection) v).clear();
            copy.forEach(x -> ((Collection) v).add(longs(x, element(type, 0))));
        } else if (v instanceof Map) {
            boolean keys = Map.class.isAssignableFrom(raw) && raw(element(type, 0)) == Object.class;
            Map<Object, Object> copy = new LinkedHashMap<>((Map) v);
            ((Map) v).clear();
            copy.forEach((k, x) -> ((Map) v).put(keys && String.valueOf(k).matches("-?\\d{1,18}") ? Long.valueOf(String.valueOf(k)) : k,
                    longs(x, element(type, 1))));
        } else if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            for (int k = 0; k < a.length; k++) {
                a[k] = longs(a[k], element(type, 0));
            }
        }
        return v;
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
        return looksJson(s) ? longs(JSON.parse(s), Object.class) : s;
    }

    /** Keeps an entity argument (or an array or collection of them) to show after the call, once. */
    private static void keep(Object v, String where) {
        boolean entity = v instanceof DynamicObject || v instanceof DynamicObject[]
                || v instanceof Collection && !((Collection<?>) v).isEmpty()
                && ((Collection<?>) v).stream().allMatch(x -> x instanceof DynamicObject);
        if (entity && SHOWN.stream().noneMatch(x -> x[0] == v)) {
            SHOWN.add(new Object[]{v, where});
        }
    }

    /**
     * Turns entities, DataSets, collections, arrays and product objects into plain maps and lists for printing. A
     * product object is shown through its getters (and public fields) as "class": NAME#N, and where it is met again as NAME#N alone.
     */
    static Object plain(Object v, int depth, Map<Object, String> seen) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (depth > 2) {
                return o.getPkValue();
            }
            Map<String, Object> m = new LinkedHashMap<>();
            for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
                Object x = o.get(p.getName());
                try {
                    // a reference set by the id of an object not stored yet: its id
                    x = x == null && !Long.valueOf(0L).equals(o.get(p.getName() + "_id")) ? o.get(p.getName() + "_id") : x;
                } catch (IllegalArgumentException e) {
                    // not a reference
                }
                m.put(p.getName(), plain(x, depth + 1, seen));
            }
            return m;
        }
        if (v instanceof DataSet) {
            List<Object> rows = new ArrayList<>();
            String[] names = ((DataSet) v).getRowMeta().getFieldNames();
            for (Row r : (DataSet) v) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int k = 0; k < names.length; k++) {
                    m.put(names[k], plain(r.get(k), depth, seen));
                }
                rows.add(m);
            }
            return rows;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object e : (Collection<?>) v) {
                l.add(plain(e, depth, seen));
            }
            return l;
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k instanceof Class ? ((Class<?>) k).getName() : String.valueOf(k), plain(x, depth, seen)));
            return m;
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int k = 0; k < Array.getLength(v); k++) {
                l.add(plain(Array.get(v, k), depth, seen));
            }
            return l;
        }
        if (v == null || v instanceof Number || v instanceof CharSequence || v instanceof Boolean || v instanceof Date
                || v instanceof Enum || v instanceof Character) {
            return v;
        }
        if (!v.getClass().getName().startsWith("kd.")) {
            return String.valueOf(v);
        }
        if (seen.containsKey(v)) {
            return seen.get(v);
        }
        String name = v.getClass().getName() + "#" + (seen.size() + 1);
        seen.put(v, name);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("class", name);
        Map<String, AccessibleObject> getters = new TreeMap<>();
        for (Method g : v.getClass().getMethods()) {
            String n = g.getName();
            int from = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
            if (from > 0 && n.length() > from && Character.isUpperCase(n.charAt(from)) && g.getParameterCount() == 0
                    && g.getReturnType() != void.class && !Modifier.isStatic(g.getModifiers())
                    && g.getDeclaringClass().getName().startsWith("kd.")) {
                getters.put(Character.toLowerCase(n.charAt(from)) + n.substring(from + 1), g);
            }
        }
        for (Field f : v.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && f.getDeclaringClass().getName().startsWith("kd.")) {
                getters.put(f.getName(), f);
            }
        }
        getters.forEach((k, g) -> {
            Object x;
            try {
                g.setAccessible(true);
                x = plain(g instanceof Field ? ((Field) g).get(v) : ((Method) g).invoke(v), depth, seen);
            } catch (Exception e) {
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                x = t.getClass().getName() + ": " + t.getMessage();
            }
            m.put(k, x);
        });
        return m;
    }

    private static void print(Object v) {
        System.out.println(JSON.toJSONString(plain(v, 0, new IdentityHashMap<>()), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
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
