// Stand-in for the platform API, written from this project's callers: finds an application's parameter object. The
// stand-in publishes one parameter object per application; its id (the fparamid of the application's rows in
// t_bas_sysparameter, a long column) is a number derived from the application id alone, so it is the same in every
// run.
package kd.bos.param;

import kd.bos.entity.param.ParamPublishObject;

public final class ParameterReader {
    private ParameterReader() {
    }

    public static ParamPublishObject getParameterObject(String formId, String appId) {
        if (appId == null) {
            return null;
        }
        long h = 1125899906842597L;
        for (char c : appId.toCharArray()) {
            h = 31 * h + c;
        }
        return new ParamPublishObject(String.valueOf(Math.abs(h % 1000000000L)));
    }
}
