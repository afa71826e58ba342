package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Default change modes configured per asset unit for bills generated from other bills
 * (fa_changemode_conf).
 */
public class FaChangeModeConfUtil {

    /**
     * The change mode configured for target bills made from srcEntity bills of the asset unit,
     * or 0 when none is configured.
     */
    public static Long getChangeModeDefaultValue(Long assetUnitId, String srcEntity, String targetEntity) {
        DynamicObject conf = QueryServiceHelper.queryOne("fa_changemode_conf", "changemode", new QFilter[]{
                new QFilter("assetunit", "=", assetUnitId),
                new QFilter("srcentity", "=", srcEntity),
                new QFilter("targetentity", "=", targetEntity)});
        return conf == null ? 0L : conf.getLong("changemode");
    }
}
