/*
 * Queries the change item records whose topic is the given entity. It collects their change field
 * and backup field names with the entity prefix removed, in first-seen order and without
 * duplicates.
 */
package kd.fi.fa.common.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;

/**
 * 变更项工具
 */
public class FaChangeItemUtil {

    /**
     * 实体上由变更项记录初始值的字段：主题为该实体、设置了备份字段的变更项的变更字段及其备份字段，
     * 字段名去掉"实体名."前缀
     */
    public static Collection<String> getAllInitFields(String entityName) {
        // LinkedHashSet keeps the query order and drops a field that several items name.
        Set<String> fields = new LinkedHashSet<>();
        String prefix = entityName + ".";
        for (DynamicObject item : QueryServiceHelper.query(FaChangeItem.ENTITY_NAME,
                Fa.comma(FaChangeItem.CHANGE_FIELD, FaChangeItem.BACK_FIELD),
                new QFilter[]{new QFilter(FaChangeItem.TOPIC, "=", entityName)})) {
            String backField = item.getString(FaChangeItem.BACK_FIELD);
            // An item with no backup field is skipped whole, including its change field.
            if (StringUtils.isEmpty(backField)) {
                continue;
            }
            for (String field : new String[]{item.getString(FaChangeItem.CHANGE_FIELD), backField}) {
                if (StringUtils.isNotEmpty(field)) {
                    // For entity fa_card_fin, the name fa_card_fin.originalval becomes
                    // originalval, while a name with any other prefix is kept unchanged.
                    fields.add(field.startsWith(prefix) ? field.substring(prefix.length()) : field);
                }
            }
        }
        return fields;
    }
}
