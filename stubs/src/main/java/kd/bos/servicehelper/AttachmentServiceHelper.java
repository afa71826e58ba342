// Stand-in for the platform API, written from this project's callers: attachments of bills, kept as bos_attachment
// rows (fnumber = uid, fbilltype = form, finterid = bill pk, fattachmentpanel = panel, fattachmentname = name,
// ffileid = url). The stand-in has no file service: a temporary file is filed under the path its arguments name, and
// that path is its file id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public final class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    public static String generateUid() {
        return UUID.randomUUID().toString();
    }

    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId,
            String fileName, boolean compress) {
        return "/" + appId + "/" + formId + "/" + pkId + "/" + fileName;
    }

    /** Adds one attachment row per entry (uid, name, url) to the bill's panel. */
    public static void upload(String formId, Object pkId, String attachmentPanel, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            Object uid = attachment.get("uid");
            row.set("fnumber", uid == null ? generateUid() : uid.toString());
            row.set("fbilltype", formId);
            row.set("finterid", String.valueOf(pkId));
            row.set("fattachmentpanel", attachmentPanel);
            row.set("fcreatemen", UserServiceHelper.getCurrentUserId());
            row.set("fcreatetime", new Date());
            row.set("fattachmentname", attachment.get("name"));
            row.set("ffileid", attachment.get("url"));
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The bill's attachments on the panel, each as uid, name and url. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanel) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_attachment", "fnumber,fattachmentname,ffileid",
                new QFilter[]{new QFilter("fbilltype", "=", formId), new QFilter("finterid", "=", String.valueOf(pkId)),
                    new QFilter("fattachmentpanel", "=", attachmentPanel)})) {
            Map<String, Object> attachment = new HashMap<>(4);
            attachment.put("uid", row.getString("fnumber"));
            attachment.put("name", row.getString("fattachmentname"));
            attachment.put("url", row.getString("ffileid"));
            result.add(attachment);
        }
        return result;
    }
}
