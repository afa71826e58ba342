package kd.fi.fa.business.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Code-rule numbering. A rule is a row of t_bas_coderule for an entity and one of its numbered
 * fields (billno, number or barcode): a prefix and the serial last handed out. A number is the
 * prefix followed by the next serial.
 * The field is the one whose flag (billnocoderule, numberrule, barcoderule) is "1" on the data
 * package. The flags are read at each call, as callers may set them after getInstance.
 */
public class CodeRuleService {

    private static final String SELECT_RULE = "select fprefix, fserial from t_bas_coderule where fentitynumber = ? and fproperty = ?";

    private final DynamicObject data;

    private CodeRuleService(DynamicObject data) {
        this.data = data;
    }

    /**
     * Rules are kept per entity, so the org does not select one.
     */
    public static CodeRuleService getInstance(DynamicObject data, String mainOrgId) {
        return new CodeRuleService(data);
    }

    public boolean isExistRule() {
        return readRule(getEntityName(), getRuleField(data)) != null;
    }

    public String readNumber() {
        String field = getRuleField(data);
        Object[] rule = readRule(getEntityName(), field);
        while (rule != null && DB.update(DBRoute.base, "update t_bas_coderule set fserial = fserial + 1 where fentitynumber = ? and fproperty = ? and fserial = ?",
                new Object[]{getEntityName(), field, rule[1]}) == 0) {
            rule = readRule(getEntityName(), field);
        }
        if (rule == null) {
            return null;
        }
        rule[1] = (Long) rule[1] + 1;
        return toNumber(rule);
    }

    /**
     * Gives the number back: the serial steps back when the number is the last one handed out.
     * An older number is not reused.
     */
    public void recycleNumber(String entityName, DynamicObject data, String orgId, String number) {
        String field = getRuleField(data);
        Object[] rule = readRule(entityName, field);
        if (rule != null && toNumber(rule).equals(number)) {
            DB.update(DBRoute.base, "update t_bas_coderule set fserial = fserial - 1 where fentitynumber = ? and fproperty = ? and fserial = ?",
                    new Object[]{entityName, field, rule[1]});
        }
    }

    private String getEntityName() {
        return data.getDataEntityType().getName();
    }

    /**
     * {prefix, serial} of the rule, or null when there is none.
     */
    private static Object[] readRule(String entityName, String field) {
        if (field == null) {
            return null;
        }
        return DB.query(DBRoute.base, SELECT_RULE, new Object[]{entityName, field},
                rs -> rs.next() ? new Object[]{rs.getString("fprefix"), rs.getLong("fserial")} : null);
    }

    private static String toNumber(Object[] rule) {
        return (rule[0] == null ? "" : rule[0]) + String.valueOf(rule[1]);
    }

    private static String getRuleField(DynamicObject data) {
        if ("1".equals(data.getString("billnocoderule"))) {
            return "billno";
        } else if ("1".equals(data.getString("numberrule"))) {
            return "number";
        } else if ("1".equals(data.getString("barcoderule"))) {
            return "barcode";
        }
        return null;
    }
}
