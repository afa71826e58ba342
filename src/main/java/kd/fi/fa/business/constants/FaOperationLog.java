/*
 * Declares the operation log entity name and its field keys as string constants, so code that
 * reads or writes those records can name fields without repeating literals. Nothing here runs or
 * holds state.
 */
package kd.fi.fa.business.constants;

public class FaOperationLog {
    public static final String ENTITY_NAME = "fa_operation_log";
    public static final String ID = "id";
    public static final String USERNAME = "username";
    public static final String ORGNAME = "orgname";
    public static final String DEPREUSENAME = "depreusename";
    public static final String PERIOD = "period";
    public static final String ASSETBOOKNAME = "assetbookname";
    public static final String STATUS = "status";
    public static final String DEPREDCOUNT = "depredcount";
    public static final String FROMENTITYNAME = "fromentityname";
    public static final String PARAMS = "params";    //操作内容参数
    /**
     * PARAMS_TAG and RESULT_TAG are their base keys plus a "_tag" suffix, but they are separate
     * literals: renaming a base key leaves its tag key unchanged.
     */
    public static final String PARAMS_TAG = "params_tag";
    public static final String RESULT = "result";   //操作内容日志
    public static final String RESULT_TAG = "result_tag";
    public static final String OPTYPE = "optype";
    public static final String OPDATE = "opdate";
    public static final String FINISHTIME = "finishtime";

}
