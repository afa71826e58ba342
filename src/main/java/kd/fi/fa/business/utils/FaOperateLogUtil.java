/*
 * Builds and writes platform operation-log entries, and stores rows of fixed-asset
 * illegal-operation records. The string-based overloads fill an AppLogInfo. The
 * OpNameInfo/OpDescriptionInfo overloads fill an OpLogAppInfo, whose name and description come
 * from multi-language bridges. Overloads without an org take it from the current RequestContext
 * and delegate to the org-taking versions, which build the entry and pass it to LogServiceHelper.
 * User, client type, client IP and time are read when the entry is built, so a RequestContext must
 * be bound to the calling thread. Illegal-operation records go through SaveServiceHelper, and any
 * exception there is logged instead of thrown.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.po.FaIllegalOperateLogPo;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ThrowableHelper;

/**
 * 操作日志工具类
 */
public class FaOperateLogUtil {

    private static final Log logger = LogFactory.getLog(FaOperateLogUtil.class);

    /**
     * 添加操作日志
     * @param entityNumber  影响单据的{@code entityNumber}
     * @param opName        操作名称
     * @param opDescription 操作描述
     * @deprecated 过时方法，自定义参数义不支持多语，且为记操作成功还是失败，不建议使用
     */
    @Deprecated
    public static void addLog(String entityNumber, String opName, String opDescription) {
        // The org is the one logged in on the current request, not necessarily the org of the
        // affected bill.
        addLog(entityNumber, RequestContext.get().getOrgId(), opName, opDescription);
    }

    /**
     * 添加操作日志（可避免魔法值）
     * @param entityNumber       影响单据的{@code entityNumber}
     * @param opNameInfo         操作名称
     * @param opDescriptionInfo  操作描述
     */
    public static void addLog(String entityNumber, OpNameInfo opNameInfo, OpDescriptionInfo opDescriptionInfo) {
        addLog(entityNumber, RequestContext.get().getOrgId(), opNameInfo, opDescriptionInfo);
    }

    /**
     * 添加操作日志
     * @param entityNumber  影响单据的{@code entityNumber}
     * @param orgId         {@code orgId}
     * @param opName        操作名称
     * @param opDescription 操作描述
     * @deprecated 过时方法，自定义参数义不支持多语，且为记操作成功还是失败，不建议使用
     */
    @Deprecated
    public static void addLog(String entityNumber, Long orgId, String opName, String opDescription) {
        AppLogInfo logInfo = buildLogInfo(entityNumber, orgId, opName, opDescription);
        LogServiceHelper.addLog(logInfo);
    }

    /**
     * 添加操作日志
     * @param entityNumber       影响单据的{@code entityNumber}
     * @param orgId              {@code orgId}
     * @param opNameInfo         操作名称
     * @param opDescriptionInfo  操作描述
     */
    public static void addLog(String entityNumber, Long orgId, OpNameInfo opNameInfo, OpDescriptionInfo opDescriptionInfo) {
        OpLogAppInfo logInfo = buildLogInfo(entityNumber, orgId, opNameInfo, opDescriptionInfo);
        LogServiceHelper.addLog(logInfo);
    }

    /**
     * 批量保存日志
     */
    public static void addBatchLog(List<AppLogInfo> logInfoList) {
        LogServiceHelper.addBatchLog(logInfoList);
    }

    /**
     * 构建日志
     * @deprecated 过时方法，自定义参数义不支持多语，且为记操作成功还是失败，不建议使用
     */
    @Deprecated
    public static AppLogInfo buildLogInfo(String entityNumber, Long orgId, String opName, String opDescription) {

        AppLogInfo logInfo = new AppLogInfo();

        // The business app ID is found in two steps: the entity's metadata gives its app ID, then
        // the app metadata cache gives the ID that is stored on the entry.
        String appId = EntityMetadataCache.getDataEntityType(entityNumber).getAppId();
        String id = AppMetadataCache.getAppInfo(appId).getId();

        // User, client type and IP come from the current context, so an entry built on one thread
        // and saved later still carries the builder's identity and time.
        logInfo.setUserID(ContextUtil.getUserId());
        logInfo.setBizAppID(id);
        logInfo.setBizObjID(entityNumber);
        logInfo.setOrgID(orgId);
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());

        // Name and description are stored as plain strings, so they appear in one language only.
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);

        return logInfo;
    }

    /**
     * 构建日志
     */
    public static OpLogAppInfo buildLogInfo(String entityNumber, Long orgId, OpNameInfo opNameInfo, OpDescriptionInfo opDescriptionInfo) {

        // Apart from its type, this builds the same entry as the string-based version. The only
        // other difference is how name and description are set.
        OpLogAppInfo logInfo = new OpLogAppInfo();

        String appId = EntityMetadataCache.getDataEntityType(entityNumber).getAppId();
        String id = AppMetadataCache.getAppInfo(appId).getId();

        logInfo.setUserID(ContextUtil.getUserId());
        logInfo.setBizAppID(id);
        logInfo.setBizObjID(entityNumber);
        logInfo.setOrgID(orgId);
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());

        //操作名称
        logInfo.setOpName(opNameInfo.getOpKey(), opNameInfo.getBridge());

        //操作描述
        logInfo.setOpDesc(opDescriptionInfo.getBridge(), opDescriptionInfo.getArgs());

        // Both info objects must be non-null, since their getters are called without checks.
        return logInfo;
    }

    /**
     * Wraps one record in a single-element list and reuses the batch path, so the truncation and
     * error handling below apply equally.
     */
    public static void insetFaIllegalOperateLog(String orgId, String entityId, String operatekey, String operateLog) {
        FaIllegalOperateLogPo logPo = new FaIllegalOperateLogPo();
        logPo.setOrgId(orgId);
        logPo.setEntityId(entityId);
        logPo.setOperatekey(operatekey);
        logPo.setOperateLog(operateLog);
        List<FaIllegalOperateLogPo> list = new ArrayList<>(1);
        list.add(logPo);
        insetFaIllegalOperateLog(list);
    }
    /**
     * 异常操作日志
     */
    public static void insetFaIllegalOperateLog(List<FaIllegalOperateLogPo> list) {
        try {
            // A null or empty list returns before any metadata lookup or save.
            if (list == null || list.size() == 0)
                return;
            MainEntityType illegalOperateLogType = EntityMetadataCache.getDataEntityType("fa_illegal_operate_log");
            List<DynamicObject> LogList = new ArrayList<>(list.size());
            for (FaIllegalOperateLogPo faIllegalOperateLogPo : list) {
                DynamicObject illegalOperateLogDy = new DynamicObject(illegalOperateLogType);
                illegalOperateLogDy.set("org", faIllegalOperateLogPo.getOrgId());
                illegalOperateLogDy.set("entityid", faIllegalOperateLogPo.getEntityId());
                // Every row in the batch gets the same user name, taken from the current request.
                illegalOperateLogDy.set("username", RequestContext.get().getUserName());
                illegalOperateLogDy.set("opname", faIllegalOperateLogPo.getOperatekey());
                String operatelogTemp = faIllegalOperateLogPo.getOperateLog();
                // The short operatelog column gets at most the first 50 characters, while
                // operatelog_tag keeps the full text. For example, an 80-character message stores
                // 50 characters in operatelog and all 80 in operatelog_tag.
                if (operatelogTemp != null && operatelogTemp.length() > 50) {
                    operatelogTemp = operatelogTemp.substring(0, 50);
                }
                // opdesc is filled with a single space rather than real text.
                illegalOperateLogDy.set("opdesc", " ");
                illegalOperateLogDy.set("opdate", new Date());
                illegalOperateLogDy.set("operatelog", operatelogTemp);
                illegalOperateLogDy.set("operatelog_tag", faIllegalOperateLogPo.getOperateLog());
                LogList.add(illegalOperateLogDy);
            }
            // toArray with a one-element array still returns an array sized to the list, because
            // Java allocates a larger one when the list holds more elements.
            SaveServiceHelper.save(LogList.toArray(new DynamicObject[1]));
        } catch (Exception e) {
            // Failures in building or saving are only logged, so the caller's operation goes on
            // even when the record is lost.
            logger.error(ThrowableHelper.toString(e));
        }
    }

    /**
     * 操作日志名称构建类
     */
    public static class OpNameInfo {

        private String opKey;

        private MultiLangEnumBridge bridge;

        public OpNameInfo(String opKey, MultiLangEnumBridge bridge) {
            this.opKey = opKey;
            this.bridge = bridge;
        }

        public String getOpKey() {
            return opKey;
        }

        public MultiLangEnumBridge getBridge() {
            return bridge;
        }
    }

    /**
     * 操作日志描述构建类
     */
    public static class OpDescriptionInfo {

        private MultiLangEnumBridge bridge;

        private String[] args;

        public OpDescriptionInfo(MultiLangEnumBridge bridge, String[] args) {
            this.bridge = bridge;
            this.args = args;
        }

        public MultiLangEnumBridge getBridge() {
            return bridge;
        }

        public String[] getArgs() {
            return args;
        }
    }

}
