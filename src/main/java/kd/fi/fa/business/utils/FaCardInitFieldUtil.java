package kd.fi.fa.business.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.common.util.Fa;

/**
 * Init fields of cards: a change item of the card's entity that names a backup field keeps the
 * field's initial value there (the same items FaChangeItemUtil.getAllInitFields lists).
 */
public class FaCardInitFieldUtil {

    /**
     * Sets each init field of the cards back to the value held in its backup field. The cards are
     * of one entity and hold both fields.
     */
    public static void restoreInitFields(DynamicObject... cards) {
        if (cards.length == 0) {
            return;
        }
        Map<String, String> backFields = getBackFields(cards[0].getDynamicObjectType().getName());
        for (DynamicObject card : cards) {
            for (Map.Entry<String, String> entry : backFields.entrySet()) {
                card.set(entry.getKey(), card.get(entry.getValue()));
            }
        }
    }

    /**
     * Change field to backup field, both without the "entity." prefix.
     */
    private static Map<String, String> getBackFields(String entityName) {
        Map<String, String> backFields = new LinkedHashMap<>();
        String prefix = entityName + ".";
        for (DynamicObject item : QueryServiceHelper.query(FaChangeItem.ENTITY_NAME,
                Fa.comma(FaChangeItem.CHANGE_FIELD, FaChangeItem.BACK_FIELD),
                new QFilter[]{new QFilter(FaChangeItem.TOPIC, "=", entityName)})) {
            String changeField = item.getString(FaChangeItem.CHANGE_FIELD);
            String backField = item.getString(FaChangeItem.BACK_FIELD);
            if (StringUtils.isNotEmpty(changeField) && StringUtils.isNotEmpty(backField)) {
                backFields.put(changeField.replace(prefix, ""), backField.replace(prefix, ""));
            }
        }
        return backFields;
    }
}
