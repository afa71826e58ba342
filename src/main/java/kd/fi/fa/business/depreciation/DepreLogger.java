package kd.fi.fa.business.depreciation;

import java.util.Collections;
import java.util.List;

import kd.fi.fa.common.util.Tuple;

/**
 * The logger of a normal depreciation run: records nothing. DepreLogger4Analyze, used in analyze
 * mode, overrides every method.
 */
public class DepreLogger {

    public void begin(String stepKey) {
    }

    public void end() {
    }

    public List<Tuple<String, Object>> getResult() {
        return Collections.emptyList();
    }

    public String toJson() {
        return "{}";
    }

    public void log(String method, Object value) {
    }

    public void log(String method, Object... values) {
    }
}
