/*
 * Collects what several depreciation worker threads report back: exceptions, financial card
 * numbers to prompt about during prediction, predicted card objects by id, and prediction result
 * rows by key. Each add or merge method locks on the collection it writes, so workers can report
 * at the same time. The getters hand back the live collections themselves and take no lock.
 */
package kd.fi.fa.business.depretask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class DepreThreadResult {

    private final List<Exception> exceptions = new ArrayList<>();

    /**
     * 预测中需要提示的财务卡片编码
     */
    private final Set<String> needDepreFinNums = new HashSet<>();

    Map<Long, DynamicObject> predictPrefinCardMap = new HashMap<>();

    Map<String, Map<String, Object>> predictResultMap = new HashMap<>(1000);

    public List<Exception> getExceptions() {
        return exceptions;
    }

    public void addException(Exception exception) {
        synchronized (exceptions) {
            exceptions.add(exception);
        }
    }

    public Set<String> getNeedDepreFinNums() {
        return needDepreFinNums;
    }


    /**
     * Despite its name, this merges the given numbers into the existing set instead of replacing
     * it.
     */
    public void setNeedDepreFinNums(Set<String> needDepreFinNumSet) {
        synchronized (needDepreFinNums) {
            needDepreFinNums.addAll(needDepreFinNumSet);
        }
    }

    public Map<Long, DynamicObject> getPredictPrefinCardMap() {
        return predictPrefinCardMap;
    }

    /**
     * Any entry already held under an incoming key is removed before putAll, so the incoming cards
     * take its place.
     */
    public void putPredictPrefinCardMap(Map<Long, DynamicObject> predictPrefinCards) {
        synchronized (predictPrefinCardMap) {
            for (Long key : predictPrefinCards.keySet()) {
                Object value = predictPrefinCardMap.remove(key);
                if (value != null) {
                    value = null;
                }
            }
            predictPrefinCardMap.putAll(predictPrefinCards);
        }

    }

    public Map<String, Map<String, Object>> getPredictResultMap() {
        return predictResultMap;
    }

    /**
     * Merges the given rows into the shared map; an existing key is overwritten by the incoming
     * row.
     */
    public void setPredictResultMap(Map<String, Map<String, Object>> predictResultMap) {
        synchronized (this.predictResultMap) {
            this.predictResultMap.putAll(predictResultMap);

        }
    }
}
