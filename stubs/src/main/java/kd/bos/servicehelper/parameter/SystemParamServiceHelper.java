// Stand-in for the platform API, written from this project's callers: reads application parameters from
// t_bas_sysparameter (fparamid, forgid, fdata), where fdata holds one organization's parameters as a JSON object, as
// the code's own SQL reads them.
package kd.bos.servicehelper.parameter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.AppParam;
import kd.bos.param.ParameterReader;
import kd.bos.stub.Store;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        Map<String, Object> data = read(appParam.getAppId(), appParam.getOrgId());
        return data == null ? null : data.get(key);
    }

    /** Each organization's parameters, by organization id as text; organizations without a row are left out. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam appParam,
            List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Map<String, Object> data = read(appParam.getAppId(), orgId);
            if (data != null) {
                result.put(String.valueOf(orgId), data);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(String appId, long orgId) {
        String paramId = ParameterReader.getParameterObject(null, appId).getId();
        try (PreparedStatement ps = Store.connection().prepareStatement(
                "select fdata from t_bas_sysparameter where fparamid = ? and forgid = ?")) {
            ps.setLong(1, Long.parseLong(paramId));
            ps.setLong(2, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getString(1) != null ? JSONObject.parseObject(rs.getString(1), Map.class) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
