// Stand-in for the platform API, written from this project's callers: reads the enabled bill parameters
// (fa_billparam) of an application and parameter key, narrowed by the caller's filters.
package kd.bos.ext.fi.fa.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class FiBillParamUtil {
    private static final String FIELDS = "bizcloud,bizapp,param,org,depreuse,entity,value,value_tag,enable";

    private FiBillParamUtil() {
    }

    /** The first matching parameter, or null. */
    public static DynamicObject queryOne(String cloudId, String appId, String paramKey, List<QFilter> customFilters) {
        DynamicObjectCollection params = query(cloudId, appId, paramKey, customFilters);
        return params.isEmpty() ? null : params.get(0);
    }

    public static DynamicObjectCollection query(String cloudId, String appId, String paramKey,
            List<QFilter> customFilters) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bizcloud", "=", cloudId));
        filters.add(new QFilter("bizapp", "=", appId));
        filters.add(new QFilter("param", "=", paramKey));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        if (customFilters != null) {
            filters.addAll(customFilters);
        }
        DynamicObjectCollection params = new DynamicObjectCollection();
        params.addAll(Arrays.asList(BusinessDataServiceHelper.load("fa_billparam", FIELDS,
                filters.toArray(new QFilter[0]))));
        return params;
    }
}
