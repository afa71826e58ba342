package kd.fi.fa.business.constants;

/**
 * 附件实体字段
 */
public class BosAttachmentConstants {


    /**
     * 实体编号
     */
    public static final String ENTITY_NAME = "bos_attachment";

    /**
     * 对象内码
     */
    public static final String INTER_ID = "finterid";

    /**
     * 单据类型
     */
    public static final String BILL_TYPE = "fbilltype";

    /**
     * 编号
     */
    public static final String NUMBER = "fnumber";

    /**
     * 附件面板
     */
    public static final String ATTACHMENT_PANEL = "fattachmentpanel";

    /**
     * 上传人
     */
    public static final String CREATE_MEN = "fcreatemen";

    /**
     * 附件上传时间
     */
    public static final String CREATE_TIME = "fcreatetime";

}
