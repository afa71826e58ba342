/*
 * Subclass of the platform multilingual enum bridge. It adds getDescription, which returns the
 * result of the inherited loadKDString for the text, resource id and project given to the
 * constructor.
 */
package kd.fi.fa.common.util;

/**
 * 多语言枚举文本：平台的 MultiLangEnumBridge 加上 getDescription()
 */
public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

    public MultiLangEnumBridge(String text, String resId, String project) {
        super(text, resId, project);
    }

    public String getDescription() {
        return loadKDString();
    }
}
