package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * Small helpers shared by the operation commands, DAOs and lease handlers.
 */
public class FaCommonUtils {

    /**
     * Throws the joined error and validation messages of a failed operation, so that the caller
     * stops (and its transaction rolls back).
     */
    public static void handleOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        String errorMsg = FaBizUtils.getOpResErrorMsg(result);
        // A failure without detail messages still throws, with the result's own message.
        if (StringUtils.isEmpty(errorMsg)) {
            errorMsg = result.getMessage();
        }
        throw new KDBizException(errorMsg);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Puts every entry of source into target; inner maps under the same key are merged.
     */
    public static Map<Long, Map<Long, Long>> mergeMap(Map<Long, Map<Long, Long>> target,
                                                     Map<Long, Map<Long, Long>> source) {
        return merge(target, source);
    }

    /**
     * mergeMap for maps keyed by text.
     */
    public static Map<String, Map<Long, Long>> mergeMap2(Map<String, Map<Long, Long>> target,
                                                       Map<String, Map<Long, Long>> source) {
        return merge(target, source);
    }

    private static <K> Map<K, Map<Long, Long>> merge(Map<K, Map<Long, Long>> target, Map<K, Map<Long, Long>> source) {
        for (Map.Entry<K, Map<Long, Long>> entry : source.entrySet()) {
            target.computeIfAbsent(entry.getKey(), k -> new HashMap<>()).putAll(entry.getValue());
        }
        return target;
    }

    /**
     * Copies the named fields from source to target.
     */
    public static void copyField(DynamicObject target, DynamicObject source, String[] fields) {
        for (String field : fields) {
            target.set(field, source.get(field));
        }
    }
}
