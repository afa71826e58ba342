/*
 * Turns the rows of the change-bill query into FaBizInfo records for the depreciation code.
 * getSelectFields names the columns and aliases that build reads back by alias, and getFilter
 * keeps only entries that change a field affecting depreciation. build walks the DataSet and skips
 * cards outside the given set. For each remaining entry it makes one FaBizInfo typed 1 or 2, then
 * has parseValue convert the after and before strings by the property type on the real or
 * financial card entity. parseValue can rename the info's field, so build resets the field between
 * the two calls.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 将变动单转换成业务信息，查询字段：
 *  changeDate、auditdate、billno、realcard（实物卡片ID）、field（字段名）、beforeValue（修改前值）、afterValue（修改后的值）、
 *  dynamic（是否根据偶发性变动单业做动态还原）、bizDate（变动生效日期）
 */
public class ChangeBillStrategy extends FaBizStrategy {

    // 因以下字段对折旧有影响, 所以要加到查询结果中
    private final static Set<String> DEPRE_FIELD_SET = new HashSet<>();
    /**
     * Holds only the real-card fields, which are also in DEPRE_FIELD_SET; getFilter uses it for
     * the extra org-wide branch on non-main books.
     */
    private final static Set<String> DEPRE_REAL_FIELD_SET;

    static {
        // 使用状态
        DEPRE_FIELD_SET.add("fa_card_real.usestatus");
        // 开始使用日期
        DEPRE_FIELD_SET.add("fa_card_real.realaccountdate");
        // 原值
        DEPRE_FIELD_SET.add("fa_card_fin.originalval");
        // 预计残值
        DEPRE_FIELD_SET.add("fa_card_fin.preresidualval");
        // 预计使用工作量 预计使用期间数
        DEPRE_FIELD_SET.add("fa_card_fin.preusingamount");
        // 折旧方法
        DEPRE_FIELD_SET.add("fa_card_fin.depremethod");

        DEPRE_REAL_FIELD_SET = new HashSet<>();
        // 使用状态
        DEPRE_REAL_FIELD_SET.add("fa_card_real.usestatus");
        // 开始使用日期
        DEPRE_REAL_FIELD_SET.add("fa_card_real.realaccountdate");
    }

    /**
     * Returns the static HashSet itself, so anything a caller adds to it changes the filter of
     * every later query.
     */
    public static Set<String> getDepreFieldSet() {
        return DEPRE_FIELD_SET;
    }

    /**
     * Returns the static set itself, shared in the same way as getDepreFieldSet.
     */
    public static Set<String> getDepreRealFieldSet() {
        return DEPRE_REAL_FIELD_SET;
    }

    @Override
    protected String getSelectFields() {
        // The aliases (realcard, field, beforeValue, afterValue, dynamic, bizDate) are the keys
        // build reads from each Row, so renaming one here needs the same change in build.
        String selectFields = "changeDate, auditdate, billno," +
                "fieldentry.realcardmasterid realcard," +
                "fieldentry.field field," +
                "fieldentry.beforevalue beforeValue," +
                "fieldentry.aftervalue afterValue," +
                // (bool) 是否是偶发变动单
                // true 表示是偶发性变动单
                // false 表示不是偶发性变动单
                "fieldentry.isadjustdepre1 dynamic," +
                "fieldentry.bizdate1 bizDate";
        return selectFields;
    }

    @Override
    protected QFilter getFilter(DepreBook book) {
        // 主账簿只按折旧相关字段过滤
        if (book.getBook().getBoolean("ismainbook")) {
            // Main book: the base filter plus the field restriction, with no org-wide branch.
            return super.getFilter(book).and(new QFilter("fieldentry.field", "in", DEPRE_FIELD_SET));
        }

        // Non-main book: rows that match the base filter and change any depreciation field, OR
        // audited (status "C") rows of the book's org that change usestatus or realaccountdate,
        // whether or not they match the base filter.
        QFilter filter = super.getFilter(book).and(new QFilter("fieldentry.field", "in", DEPRE_FIELD_SET));

        // 组织
        DynamicObject org = book.getOrg();
        // 状态为已审核C
        QFilter filter1 = new QFilter("org", "=", org.getPkValue()).and(new QFilter("billstatus", "=", "C")).and(new QFilter("fieldentry.field", "in", DEPRE_REAL_FIELD_SET));

        return filter.or(filter1);
    }

    // 变动单生效日期
    @Override
    protected String getBizDateFieldName() {
        return "fieldentry.bizdate1";
    }

    // 重要性
    @Override
    protected String getDepreUseFieldName() {
        return "fieldentry.depreuse1";
    }

    // 实物卡片ID
    @Override
    protected String getRealCardMasterIdFieldName() {
        return Fa.dot(new String[]{"fieldentry", "realcardmasterid"});
    }

    @Override
    public List<FaBizInfo> build(FaBizInfoPool pool, DataSet bizBillDataSet, Set<Object> realcardMasterIdSet) {
        List<FaBizInfo> lst = new ArrayList<>(1600);
        // The bill's own metadata supplies the display name, and the two card types are used to
        // look up the property type of each changed field.
        MainEntityType type = (MainEntityType) EntityMetadataCache.getDataEntityType(this.getEntityName());
        MainEntityType realType = (MainEntityType) EntityMetadataCache.getDataEntityType("fa_card_real");
        MainEntityType finType = (MainEntityType) EntityMetadataCache.getDataEntityType("fa_card_fin");
        String typeName = type.getDisplayName().getLocaleValue();
        Iterator it = bizBillDataSet.iterator();

        while(it.hasNext()) {
            Row row = (Row)it.next();
            // 实物卡片
            Long realCardMasterId = row.getLong("realcard");
            // A null set means no card restriction; otherwise rows of other cards are dropped.
            if (realcardMasterIdSet != null && !realcardMasterIdSet.contains(realCardMasterId)) {
                continue;
            }

            // For example, display name "Change" and billno "B001" give "Change(B001)".
            String bizName = String.format("%s(%s)", typeName, row.getString("billno"));

            Date changeDate = row.getDate("changeDate");
            Date auditDate = row.getDate("auditdate");
            // 业务日期
            Date bizDate = row.getDate("bizDate");
            // 偶发业务：1，非偶发业务：2
            boolean dynamic = row.getBoolean("dynamic");
            // true maps to 1 and false maps to 2.
            int bizType = dynamic ? 1 : 2;
            FaBizInfo bizInfo = new FaBizInfo(bizName, realCardMasterId, changeDate, auditDate, bizDate, bizType);

            // The stored field is "entity.key"; for example, "fa_card_fin.originalval" splits into
            // ["fa_card_fin", "originalval"]. A value with no dot has no split[1] and throws.
            String[] split = row.getString("field").split("\\.");
            // 判断字段属于实物卡片还是财务卡片  true---实物卡片字段   false---财务卡片字段
            boolean realCardField = split[0].equals("fa_card_real");
            bizInfo.setRealCardField(realCardField);
            // 字段key --- realaccountdate | originalval
            bizInfo.setField(split[1]);

            // 根据字段类型转换字符串内容 -- 新值
            MainEntityType cardType = realCardField ? realType : finType;
            // parseValue reads the field key from bizInfo and may append "_id" to it.
            bizInfo.setNewValue(this.parseValue(row.getString("afterValue"), cardType, bizInfo));
            // 根据字段类型转换字符串内容 -- 老值
            bizInfo.setField(split[1]);
            bizInfo.setOldValue(this.parseValue(row.getString("beforeValue"), cardType, bizInfo));

            lst.add(bizInfo);
        }

        return lst;
    }

    // 根据字段类型转换字符串内容
    private Object parseValue(String rawValue, MainEntityType cardType, FaBizInfo biz) {
        // Converts by property type. A basedata value becomes a Long id and the field is renamed
        // to "field_id". An amount becomes a BigDecimal. A date is parsed with Fa.getDF(), and a
        // parse failure is rethrown unchecked. Any other type, including a field the card type
        // doesn't know, keeps the raw string. A null rawValue throws for basedata and amount
        // fields.
        String field = biz.getField();
        DynamicProperty prop = cardType.getProperty(field);
        Object value;
        if (prop instanceof BasedataProp) {
            biz.setField(field + "_id");
            value = Long.valueOf(rawValue);
        } else if (prop instanceof AmountProp) {
            value = new BigDecimal(rawValue);
        } else if (prop instanceof DateProp) {
            try {
                value = Fa.getDF().parse(rawValue);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        } else {
            value = rawValue;
        }

        return value;
    }

    /**
     * build loads this entity's metadata to get the display name used in each bizName.
     */
    public String getEntityName() {
        return "fa_change_dept";
    }

    /**
     * The flag is false and the name is a plain date column, unlike DecValStrategy, which passes
     * true with a period reference.
     */
    public Tuple<Boolean, String> getBillDateTuple() {
        return new Tuple(false, "changeDate");
    }
}
