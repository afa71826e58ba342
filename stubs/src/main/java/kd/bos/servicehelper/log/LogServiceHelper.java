// Stand-in for the platform API, written from this project's callers: the application operation log, written to the
// standard-error log, one JSON line per entry.
package kd.bos.servicehelper.log;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class LogServiceHelper {
    private static final Log LOG = LogFactory.getLog(LogServiceHelper.class);

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo info) {
        LOG.info("app log " + JSON.toJSONString(info));
    }

    public static void addLog(OpLogAppInfo info) {
        LOG.info("app log " + JSON.toJSONString(info));
    }

    public static void addBatchLog(List<AppLogInfo> infos) {
        for (AppLogInfo info : infos) {
            addLog(info);
        }
    }
}
