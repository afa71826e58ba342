/*
 * Handles two attachment workflows built on the "bos_attachment" entity and
 * AttachmentServiceHelper. copyAttachments clones every attachment of the given source bills onto
 * each mapped target bill and saves the clones in a separate transaction. saveTempAndUpload stores
 * client temp files on the file service, registers them on a bill, and returns that bill's
 * resulting attachment list. Entries carrying a "relativeUrl" key are treated as already stored.
 * Entries without that key are treated as temporary.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * projectName fa
 * packageName kd.fi.fa.business.utils
 */
public class AttachmentUtils {

    static private Log log = LogFactory.getLog(AttachmentUtils.class);
            
    public static final String DEFAULT_ATTACHMENT_PANEL = "attachmentpanel";

    /**
     * 复制附件功能
     * @param sourceFormId      附件来源的业务单据标识
     * @param targetFormId      追加附件的目标业务单据标识
     * @param targetPanel       目标单据的附件域控件标识
     * @param sourcePkTarget    需要复制的附件的源单据PK值与目标单据PK值对应关系
     */
    public static void copyAttachments(String sourceFormId, String targetFormId, String targetPanel, Map<Object, List<Object>> sourcePkTarget) {
        // Source keys are turned into strings because "finterid" is read back as a string. The
        // grouping and the lookups below use the same string form.
        List<String> sourceIdList = sourcePkTarget.keySet().stream().map(Object::toString).collect(Collectors.toList());
        Map<Object, DynamicObject> sourceAttachments = BusinessDataServiceHelper.loadFromCache(
                "bos_attachment", 
                new QFilter[]{new QFilter("fbilltype", "=", sourceFormId),
                        new QFilter("finterid", "in", sourceIdList)}
        );

        // Source bill id mapped to all of that bill's attachment records.
        Map<String, List<DynamicObject>> sourceAttachmentMap = new HashMap<>(sourcePkTarget.size());

        // 组装好源单据的原始数据
        for (Map.Entry<Object, DynamicObject> entry : sourceAttachments.entrySet()) {
            DynamicObject attachment = entry.getValue();
            String sourceId = attachment.getString("finterid");
            List<DynamicObject> attachments = sourceAttachmentMap.get(sourceId);
            if (attachments == null) {
                attachments = new ArrayList<>(4);
                sourceAttachmentMap.put(sourceId, attachments);
            }
            attachments.add(attachment);
        }

        List<DynamicObject> targetAttachments = new ArrayList<>(sourceAttachmentMap.size());
        // One timestamp is shared by every copy made in this call.
        Date curTime = new Date();
        for (Map.Entry<Object, List<Object>> sourceEntry : sourcePkTarget.entrySet()) {
            String sourceId = sourceEntry.getKey().toString();
            List<DynamicObject> curSourceAttachments = sourceAttachmentMap.get(sourceId);
            List<Object> targetIds = sourceEntry.getValue();

            // Source bills that have no attachments add nothing.
            if (CollectionUtils.isEmpty(curSourceAttachments)) {
                continue;
            }
            // Each target receives its own copy of every source attachment. For example, 2 targets
            // and 3 attachments give 6 new records.
            for (Object targetId : targetIds) {
                for (DynamicObject oneAttachment : curSourceAttachments) {
                    // A cloned record is re-pointed at its target by the sets below, and the
                    // source record is left as it was.
                    DynamicObject newAttachment = (DynamicObject) new CloneUtils(true, true).clone(oneAttachment);
                    // A fresh uid per copy keeps copies from sharing an "fnumber" with the source
                    // or with each other.
                    newAttachment.set("fnumber", AttachmentServiceHelper.generateUid());   //每次复制一条新的
                    newAttachment.set("fcreatemen", UserServiceHelper.getCurrentUserId());
                    newAttachment.set("fcreatetime", curTime);

                    newAttachment.set("finterid", targetId.toString());
                    newAttachment.set("fbilltype", targetFormId);
                    newAttachment.set("fattachmentpanel", targetPanel);
                    targetAttachments.add(newAttachment);
                }
            }
        }

        // Saves in a new transaction of its own, so this save commits or rolls back apart from any
        // transaction the caller holds.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (CollectionUtils.isNotEmpty(targetAttachments)) {
                    SaveServiceHelper.save(targetAttachments.toArray(new DynamicObject[0]));
                }
            } catch (Exception saveException) {
                log.error("copyAttachments error is :",saveException);
                tx.markRollback();
            }
        }

    }

    /**
     * 将远程客户端传递过来的附件信息存储到文件服务器上
     * @param attachmentData 客户端本地附件信息
     * @param attachmentPanel 业务单据附件控件标识
     * @param formId 业务单据
     * @param pkId 附件所在业务单据
     * @return 保存到附件服务器上的信息
     */
    public static List<Map<String, Object>> saveTempAndUpload(List<Map<String, Object>> attachmentData, String attachmentPanel, String formId, Object pkId) {
        String appId = "fa";
        // With null or empty input nothing is uploaded, but the bill's current attachments are
        // still returned.
        if (CollectionUtils.isNotEmpty(attachmentData)) {
            List<Map<String, Object>> needUploadAttachments = new ArrayList<>(attachmentData.size());

            // Uids of entries that carry "relativeUrl", used to skip temp entries that share a uid
            // with a stored one.
            Set<String> relativeUids = getRelativeAttachmentUids(attachmentData);

            for (Map<String, Object> attachment : attachmentData) {
                String uid = (String)attachment.get("uid");
                // Uploaded only if the entry has no "relativeUrl" and its uid is not among the
                // stored uids.
                if (!attachment.containsKey("relativeUrl") && !relativeUids.contains(uid)) {
                    needUploadAttachments.add(attachment);
                }
            }

            if (CollectionUtils.isNotEmpty(needUploadAttachments)) {
                for (Map<String, Object> temp : needUploadAttachments) {
                    String tempUrl = (String)temp.get("url");
                    String fileName = (String)temp.get("name");
                    //第一步：保存到文件服务器
                    String fileId = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, formId, pkId, fileName, true);

                    //第二步：用文件存储记录ID作为url去存储到附件
                    temp.put("url", fileId);
                }
                //往附件管理里新增记录并关联上
                AttachmentServiceHelper.upload(formId, pkId, attachmentPanel, needUploadAttachments);
            }

        }
        // Reads back the bill's full attachment list for this panel after any upload.
        return AttachmentServiceHelper.getAttachments(formId, pkId, attachmentPanel);
    }

    /**
     * 找到需要关联的附件Uid，并返回
     * @param attachmentData 源附件数据
     * @return
     */
    private static Set<String> getRelativeAttachmentUids(List<Map<String, Object>> attachmentData) {
        Set<String> uids = new HashSet<>(attachmentData.size());
        for (Map<String, Object> attachment : attachmentData) {
            String uid = (String)attachment.get("uid");
            // Only entries with "relativeUrl" add their uid. A null uid is added too when such an
            // entry has none.
            if (attachment.containsKey("relativeUrl")) {
                uids.add(uid);
            }
        }
        return uids;
    }

    /**
     * 找到附件中的临时数据。根据是否有“relativeUrl”字段进行判定
     * @param attachmentData
     * @return
     */
    public static List<Map<String, Object>> getTempDataFromSources(List<Map<String, Object>> attachmentData){
        // Returns the entries without "relativeUrl", in input order. The result is empty when none
        // qualify.
        List<Map<String, Object>> tempAttachments = new ArrayList<>(attachmentData.size());
        if (CollectionUtils.isNotEmpty(attachmentData)) {
            for (Map<String, Object> attachment : attachmentData) {
                if (!attachment.containsKey("relativeUrl")) {
                    tempAttachments.add(attachment);
                }
            }
        }
        return tempAttachments;
    }

}
