/*
 * Static helpers for fixed-asset change bills on real cards (fa_card_real) and fin cards
 * (fa_card_fin). They convert card field values between strings and typed values, sort a bill's
 * changed fields into real-only, fin-only or mixed, and query the fa database for audited change
 * bills, future change bills, depreciation assignments and fin cards per book. They also paint
 * changed after-value cells in entry grids. The only shared state is static and filled at class
 * load: the two card types, the list of depreciation-related field names and the set of allowed
 * future-change values.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.change.ChangeTypeItem;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.enums.FutureChangeTypeEnum;
import kd.fi.fa.common.exception.FaException;
import kd.fi.fa.common.util.Fa;

/**
 * 变动工具类
 *
 */
public class FaChangeBillUtil {

    private final static Log logger = LogFactory.getLog(FaChangeBillUtil.class);

    /**
     * Both card types are resolved once from the metadata cache; parseValue(String, String)
     * chooses between them by the prefix of the field key.
     */
    public final static DynamicObjectType REAL_TYPE = EntityMetadataCache.getDataEntityType("fa_card_real");
    public final static DynamicObjectType FIN_TYPE = EntityMetadataCache.getDataEntityType("fa_card_fin");
    /**
     * Matched as substrings by canAdjustDepre, so any field key containing one of these names
     * counts, whatever card prefix it has.
     */
    private static final String[] CAN_IS_ADJUSTDEPRE = {"preusingamount", "depremethod", "originalval", "preresidualval", "realaccountdate", "usestatus"};
    // 未来业务参数中的常量
    private static final Set<String> futureChangType = new HashSet<>(3, 1);

    static {
        // The three allowed values for the FUTURE_CHANG_TYPE bill parameter;
        // checkhaveFutureRealChangeBill throws when the stored value is not in this set.
        futureChangType.add(FutureChangeTypeEnum.ONE.getValue());
        futureChangType.add(FutureChangeTypeEnum.TWO.getValue());
        futureChangType.add(FutureChangeTypeEnum.THREE.getValue());
    }

    /**
     * 解析卡片字段的值从字符串至具体数据类型
     * 目前仅提供日期、数值以及基础资料的转换
     *
     * @param field 字段
     * @param raw   值
     * @return 解析后的字段值
     */
    public static Object parseValue(String field, String raw) {
        // The field key must have the form "cardType.propName"; a key without a dot makes split[1]
        // throw ArrayIndexOutOfBoundsException.
        String[] split = field.split("\\.");
        final String cardType = split[0];
        final String propName = split[1];

        final DynamicObjectType type;
        // The match ignores case, and any prefix other than fa_card_real, including a misspelled
        // one, falls through to the fin card type.
        if ("fa_card_real".equalsIgnoreCase(cardType)) {
            type = REAL_TYPE;
        } else {
            type = FIN_TYPE;
        }
        return parseValue(type, propName, raw);
    }

    /**
     * Converts by the Java type of the named property. An empty raw string gives 0 for Integer, 0L
     * for Long, and null for references, decimals and dates; types not listed return the string
     * unchanged.
     */
    public static Object parseValue(DynamicObjectType type, String propName, String raw) {
        final DynamicProperty property = type.getProperty(propName);
        final Class<?> propertyType = property.getPropertyType();
        if (propertyType == Integer.class) {
            if (StringUtils.isEmpty(raw)) {
                return 0;
            }
            return Integer.valueOf(raw);
        } else if (propertyType == Long.class || propertyType == DynamicObject.class) {
            if (StringUtils.isEmpty(raw)) {
                return propertyType == Long.class ? 0L : null;
            }
            return Long.valueOf(raw);

        } else if (propertyType == BigDecimal.class) {
            if (StringUtils.isEmpty(raw)) {
                return null;
            }
            return new BigDecimal(raw);
        } else if (propertyType == Date.class) {
            // A fresh formatter is made on each call because SimpleDateFormat is not thread-safe;
            // the yyyy-MM-dd pattern matches the one getValueFromDy writes.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (StringUtils.isEmpty(raw)) {
                return null;
            }
            try {
                // A value that cannot be parsed is logged and rethrown as FaException, so the
                // caller never receives a partial date.
                return sdf.parse(raw);
            } catch (ParseException e) {
                logger.error(e);
                throw new FaException(e);
            }
        } else {
            return raw;
        }
    }

    /**
     * 通过字段名取动态对象单据体字段值
     *
     * @param dy
     * @param propertyName
     * @return
     */
    public static Object getValueFromDy(DynamicObject dy, String propertyName) {
        // "" is the result when dy is null or when no property has the given name.
        Object valueStr = "";
        if (dy != null) {

            // Properties are scanned in declaration order; the first one whose name matches
            // decides the conversion, and the loop then breaks.
            DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
            for (IDataEntityProperty property : propertys) {
                String name = property.getName();
                if (name.equals(propertyName)) {
                    // Reference-like properties return the referenced primary key as a Long, or 0L
                    // when no object is set, so an empty reference and a missing one compare
                    // alike.
                    if ((property instanceof BasedataProp)
                            || (property instanceof OrgProp)
                            || (property instanceof UserProp)
                            || (property instanceof AssistantProp)) {
                        if (dy.getDynamicObject(name) != null) {
                            if (property instanceof BasedataProp) {
                                BasedataProp prop = (BasedataProp) property;
                                // For a depreciation method, the method's "type" code is returned
                                // instead of its id, parsed as a Long. The code must therefore be
                                // numeric, or parseLong throws NumberFormatException.
                                if ("fa_depremethod".equalsIgnoreCase(prop.getBaseEntityId())) {
                                    valueStr = Long.parseLong(dy.getDynamicObject(name).getString("type"));
                                } else {
                                    valueStr = Long.parseLong(dy.getDynamicObject(name).getPkValue().toString());
                                }
                            } else {
                                valueStr = Long.parseLong(dy.getDynamicObject(name).getPkValue().toString());
                            }
                        } else {
                            valueStr = 0L;
                        }
                    } else if (property instanceof BooleanProp) {
                        // Booleans become the strings "1" and "0", not Boolean objects.
                        Boolean curValue = dy.getBoolean(name);
                        valueStr = curValue ? "1" : "0";
                    } else if (property instanceof LongProp) {
                        valueStr = dy.getLong(propertyName);
                    } else if (property instanceof IntegerProp) {
                        valueStr = dy.getInt(propertyName);
                    } else if (property instanceof AmountProp || property instanceof DecimalProp) {
                        valueStr = dy.getBigDecimal(propertyName);
                    } else if (property instanceof DateProp) {
                        // Dates are written as yyyy-MM-dd text, with "" for null, so parseValue
                        // can read the result back into a Date.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        java.util.Date date = dy.getDate(propertyName);
                        if (date == null) {
                            valueStr = "";
                        } else {
                            valueStr = sdf.format(date);
                        }
                    } else {
                        valueStr = dy.getString(propertyName);
                    }
                    break;
                }
            }
        }
        return valueStr;
    }

    /**
     * 返回所有工作量法折旧方法ID
     *
     * @return
     */
    public static Set<Object> getAllTypeIsWorkLoad() {
        // Returns the ids of cached fa_depremethod rows whose type equals "5". The set is the key
        // view of the map that loadFromCache returns.
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("type", "=", "5");
        Map<Object, DynamicObject> workLoadData = BusinessDataServiceHelper.loadFromCache("fa_depremethod", "id", qFilters);
        return workLoadData.keySet();
    }

    /**
     * 返回所有日记折旧方法ID
     *
     * @return
     */
    public static Set<Object> getAllTypeIsDayDepre() {
        // Same lookup as getAllTypeIsWorkLoad, but for methods whose type equals "51".
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("type", "=", "51");
        Map<Object, DynamicObject> dayDepreMethods = BusinessDataServiceHelper.loadFromCache("fa_depremethod", "id", qFilters);
        return dayDepreMethods.keySet();
    }

    /**
     * 是否是可调整折旧的字段
     *
     * @param changeItem
     * @return
     */
    public static boolean canAdjustDepre(String changeItem) {
        // For example "fa_card_fin.originalval" contains "originalval" and gives true. A null
        // changeItem throws NullPointerException.
        boolean result = false;
        for (String canadjust : CAN_IS_ADJUSTDEPRE) {
            if (changeItem.indexOf(canadjust) > -1) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 校验卡片是否存在已审核的变更入账日期的变动单
     *
     * @param masterid
     * @return
     */
    public static boolean getIsAccdate(long masterid) {
        // Joins field entries to their bill and real card. A row counts only when the bill status
        // is 'C', the changed field is fa_card_real.realaccountdate, and the card has the given
        // master id.
        String sql = "select A.fid from t_fa_changefieldentry A "
                + "left join T_FA_CHANGEBILL B on A.fid = B.fid "
                + "left join T_FA_CARD_REAL C on A.frealcardid = C.fid "
                + " where B.fbillstatus = 'C' and A.ffield = 'fa_card_real.realaccountdate' and C.fmasterid = ?";
        // Only whether a first row exists matters. The try-with-resources block closes the DataSet
        // even when the method returns early.
        try (DataSet dataSet = DB.queryDataSet("kd.fi.fa.formplugin.FaChangeBillChangeTypeEditPlugin", DBRoute.of("fa"), sql, new Object[]{masterid})) {
            boolean hasNext = dataSet.hasNext();
            return hasNext;
        }
    }

    /**
     * 返回存在已审核的变更入账日期的变动单的卡片masterid
     *
     * @param sourceCardIdList
     * @return
     */
    public static List<Long> getAccdatedList(List<Long> sourceCardIdList) {
        List<Long> resultList = new ArrayList<>();
        // A null or empty list returns an empty list without touching the database.
        if (CollectionUtils.isEmpty(sourceCardIdList)) {
            return resultList;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select C.fmasterid from t_fa_changefieldentry A ");
        sqlBuilder.append("left join T_FA_CHANGEBILL B on A.fid = B.fid ");
        sqlBuilder.append("left join T_FA_CARD_REAL C on A.frealcardid = C.fid ");
        sqlBuilder.append(" where B.fbillstatus = 'C' and A.ffield = 'fa_card_real.realaccountdate' and ");
        // appendIn adds an IN clause that holds every id in the list.
        sqlBuilder.appendIn("C.fmasterid",sourceCardIdList.toArray());
        try (DataSet dataSet = DB.queryDataSet("kd.fi.fa.formplugin.FaChangeBillChangeTypeEditPlugin", DBRoute.of("fa"), sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // One row is returned per matching field entry, so the same master id can appear
                // more than once in the result.
                resultList.add(row.getLong("fmasterid"));
            }
        } catch (Exception e) {
            // SQL errors are logged and rethrown, so the caller never gets a partial list.
            logger.error("sql error is : ",e);
            throw new FaException(e);
        }
        return resultList;
    }

    /**
     * 动态折旧归属查询变动-实物卡片变化处理查询折旧归属map(实物ID,折旧归属列表)
     *
     * @param sourceCardIdList
     * @return
     */
    public static Map<Long, List<Long>> getDynamicMapList(List<Long> sourceCardIdList) {
        // Groups fa_card_dynamic rows by real card id into lists of depreciation-use ids. For
        // example, rows (1001,7), (1001,8) and (1002,7) give {1001:[7,8], 1002:[7]}; a card with
        // no rows has no key at all.
        Map<Long, List<Long>> resultMap = new HashMap<>();
        QFilter qMasterId = new QFilter("realcard", "in", sourceCardIdList);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fa_card_dynamic", "realcard" + "," + "depreuse", new QFilter[]{qMasterId});
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return resultMap;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long cardId = dynamicObject.getLong("realcard");
            Long depreuseId = dynamicObject.getLong("depreuse");
            List<Long> valueList;
            // An existing list is reused and put back under the same key, so the map ends up with
            // one list per card.
            if (resultMap.containsKey(cardId)) {
                valueList = resultMap.get(cardId);
            } else {
                valueList = new LinkedList<>();
            }
            valueList.add(depreuseId);
            resultMap.put(cardId, valueList);
        }
        return resultMap;
    }

    /***
     *根据changetypeentry.changeitem的topic判断业务明细分类*/
    public static BusyTypeDetailEnum getChangeTypeDetail4F7(DynamicObject changetype, Map<Long, String> changeItemID2TopMap) {
        // A null change type is treated as a mixed real-and-fin change.
        if (changetype == null)
            return BusyTypeDetailEnum.REAL_FIN_CHG;
        DynamicObjectCollection changeTypeEntry = changetype.getDynamicObjectCollection("changetypeentry");
        Set<String> topicSet = new HashSet<>(8);

        // Each entry's change item must be non-null. An item id missing from the map adds null to
        // the set, and that extra member pushes the result to REAL_FIN_CHG.
        for (DynamicObject changeItemEntry : changeTypeEntry) {
            DynamicObject changeItem = changeItemEntry.getDynamicObject("changeitem");
            String topic = changeItemID2TopMap.get(changeItem.getLong("id"));
            topicSet.add(topic);
        }
        // The result is REAL_CHG or FIN_CHG only when every entry maps to that one topic; any mix
        // of topics, or an empty entry list, gives REAL_FIN_CHG.
        if (topicSet.contains("fa_card_real") && topicSet.size() == 1) {
            return BusyTypeDetailEnum.REAL_CHG;
        } else if (topicSet.contains("fa_card_fin") && topicSet.size() == 1) {
            return BusyTypeDetailEnum.FIN_CHG;
        } else {
            return BusyTypeDetailEnum.REAL_FIN_CHG;
        }
    }

    /**
     * Classifies the bill from the prefixes of its field keys. Each row's field must be non-null,
     * or startsWith throws NullPointerException.
     */
    public static BusyTypeDetailEnum getChangeTypeDetail(DynamicObjectCollection fieldList) {
        if (fieldList == null)
            return BusyTypeDetailEnum.REAL_FIN_CHG;
        boolean isReal = false;
        boolean isFin = false;
        for (DynamicObject fieldDy : fieldList) {
            String field = (String) fieldDy.getString("field");
            if (!isReal && field.startsWith("fa_card_real.")) {
                isReal = true;
            }

            if (!isFin && field.startsWith("fa_card_fin.")) {
                isFin = true;
            }
            //同时存在实物和财务
            if (isReal && isFin) {
                return BusyTypeDetailEnum.REAL_FIN_CHG;
            }
        }
        if (isReal) {
            return BusyTypeDetailEnum.REAL_CHG;
        }
        if (isFin) {
            return BusyTypeDetailEnum.FIN_CHG;
        }
        // A null list, an empty list, or fields with neither prefix all give REAL_FIN_CHG.
        return BusyTypeDetailEnum.REAL_FIN_CHG;
    }

    /**
     * True as soon as any real-card field's property name is in changeItemSet; fin-card fields are
     * never checked.
     */
    public static boolean checkChangeItemIn(DynamicObjectCollection fieldList, Set<String> changeItemSet) {
        if (fieldList == null || changeItemSet == null)
            return false;
        for (DynamicObject fieldDy : fieldList) {
            String field = (String) fieldDy.getString("field");
            // The key is trimmed before it is split. A key without a dot throws
            // ArrayIndexOutOfBoundsException when fieldArr[1] is read.
            String[] fieldArr = field.trim().split("\\.");
            if (fieldArr[0].equals("fa_card_real") && changeItemSet.contains(fieldArr[1])) {
                return true;
            }
        }
        return false;
    }

    /***
     *返回changeItem的ID到topic的Map
     * */
    public static Map<Long, String> getChangeItemMap() {
        Map<Long, String> changeItemID2TopMap = new HashMap<>(50);
        DynamicObjectCollection changeItemLit = QueryServiceHelper.query("fa_change_item", "id,topic", null);
        // The sized map is replaced by the collector's own map. Collectors.toMap throws on a
        // duplicate id or a null topic.
        changeItemID2TopMap = changeItemLit.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("topic")));
        return changeItemID2TopMap;
    }

    /***
     * 返回已生成凭证的实物变动单单号，无则返回null
     * 筛选条件:变动日期 > curPeriodEndDate
     *     变动单中使用部门变动
     *     实物id相同
     *
     * */
    public static Set<String> getGenVoucherChangeBillNo(Long orgId, Date curPeriodEndDate, Set<Long> realIds) {
        // Finds bills dated after the period end that belong to the org, are classified as
        // REAL_CHG and have an entry for one of the given real cards.
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("changedate",
                ">", curPeriodEndDate), new QFilter("chtypedetail", "=", BusyTypeDetailEnum.REAL_CHG.getValue()),
                new QFilter(Fa.dot("fieldentry", "realcard1"), "in", realIds)
        };

        // Querying on an entry field can return one row per matching entry, so the same bill id
        // may come back several times.
        DynamicObjectCollection changeBills = QueryServiceHelper.query("fa_change_dept",
                Fa.comma("id", "billno"), filters);

        // Returns null, not an empty set, both here and when no bill has a voucher, so callers
        // must check for null.
        if (changeBills == null || changeBills.size() == 0) {
            return null;
        }
        Map<String, String> id2BillNoMap = new HashMap<>(changeBills.size(), 1);
        List<String> ids = new ArrayList<>(changeBills.size());
        for (DynamicObject changeBill : changeBills) {
            // The first row for each bill id wins; later rows with the same id are skipped, so ids
            // holds each bill once.
            if (id2BillNoMap.get(changeBill.getString("id")) == null) {
                id2BillNoMap.put(changeBill.getString("id"), changeBill.getString("billno"));
                ids.add(changeBill.getString("id"));
            }

        }
        Set<Long> existedSet = FaDepreUtil.getIds4HaveVouncher(ids, "fa_change_dept");
        if (existedSet == null || existedSet.size() == 0) {
            return null;
        }
        Set<String> existedBillNoSet = new HashSet<>(existedSet.size());
        for (Long id : existedSet) {
            // The ids returned as Long are matched back through their string form, because the map
            // is keyed by getString("id").
            existedBillNoSet.add(id2BillNoMap.get(id.toString()));
        }
        return existedBillNoSet;
    }

    /***
     *  realId2numberMap: key 实物卡片id, value 实物卡片编码
     *  @return  存在未来实物变动单的实物卡片编码，否则返回null
     *
     */
    private static Set<String> getNumber4haveFutureRealChangeBill(Long orgId, Date curPeriodEndDate, Map<Long, String> realId2numberMap) {
        // Same bill filter as getGenVoucherChangeBillNo, but it reads the real card id of each
        // entry and translates that id to the card number through realId2numberMap.
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("changedate",
                ">", curPeriodEndDate), new QFilter("chtypedetail", "=", BusyTypeDetailEnum.REAL_CHG.getValue()),
                new QFilter(Fa.dot("fieldentry", "realcard1"), "in", realId2numberMap.keySet())
        };
        DynamicObjectCollection changeBills = QueryServiceHelper.query("fa_change_dept",
                Fa.comma("id", Fa.dot("fieldentry", "realcard1")), filters);
        if (changeBills == null || changeBills.size() == 0) {
            return null;
        }
        Set<String> realNumbers = new HashSet<>(changeBills.size());
        for (DynamicObject changeBill : changeBills) {
            Long realId = changeBill.getLong(Fa.dot("fieldentry", "realcard1"));
            realNumbers.add(realId2numberMap.get(realId));
        }
        return realNumbers;
    }

    /***
     *校验参数是否需要校验未来业务
     * @return 违反未来校验规则的实物卡片number*/
    public static Set<String> checkhaveFutureRealChangeBill(Long orgId, Date curPeriodEndDate, Map<Long, String> realId2numberMap) {
        // The system parameter defaults to "1" when unset.
        String futureChangeSystemParameter = SystemParamHelper.getStringParam(
                "futurechangesystemparameter", orgId, "1");
        boolean isNeedFuture = false;

        // Decides whether the future-bill check runs. When the system parameter equals ONE, the
        // bill parameter FUTURE_CHANG_TYPE decides: THREE checks only when the org has no
        // FUTURE_CHANG_ORGIDS entry, and the other allowed values always check. When the system
        // parameter equals THREE there is no check; any other value checks.
        if (futureChangeSystemParameter.equals(FutureChangeTypeEnum.ONE.getValue())) {
            // The bill parameter falls back to ONE when it has no stored value.
            String billParamV = FaBillParamUtils.queryOne(null,
                    null, null, "FUTURE_CHANG_TYPE", FutureChangeTypeEnum.ONE.getValue());
            if (!futureChangType.contains(billParamV)) {
                throw new KDBizException(ResManager.loadKDString("未来实物业务参数为1、2、3以外的值", "FaChangeBillUtil_0", "fi-fa-business", new Object[0]));
            }
            if (billParamV.equals(FutureChangeTypeEnum.THREE.getValue())) {
                if (FaBillParamUtils.queryOne(orgId, 0L, "", "FUTURE_CHANG_ORGIDS") == null) {
                    isNeedFuture = true;
                }
            } else {
                isNeedFuture = true;
            }
        } else if (!futureChangeSystemParameter.equals(FutureChangeTypeEnum.THREE.getValue())) {
            isNeedFuture = true;
        }
        // Null is returned both when no check is needed and when the check finds no future bill,
        // so callers cannot tell the two cases apart.
        if (isNeedFuture) {
            Set<String> billNumbers = getNumber4haveFutureRealChangeBill(orgId, curPeriodEndDate, realId2numberMap);
            if (billNumbers != null && billNumbers.size() > 0) {
                return billNumbers;
            }
        }
        return null;
    }

    /**
     * 根据实物卡片和账簿获取财务卡片
     * @param realCardIds
     * @param realCardsMap
     * @param allAssetBooks
     * @param fieldSet
     * @return 实物卡片masterid_折旧用途 到财务卡片的Map
     */
    public static Map<String, DynamicObject> getFinCardByRealAndBook(Collection<Long> realCardIds, Map<Object, DynamicObject> realCardsMap,
                                                                     Collection<DynamicObject> allAssetBooks, Set<String> fieldSet) {
        // Fin cards that already exist for the books' current period are put in the map first, so
        // the per-book pass below only looks for cards those books lack.
        List<DynamicObject> finCardLst = FaUtils.queryFinCardList4BookCurPeriod(realCardIds, fieldSet, allAssetBooks);
        Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
        //首先把财务卡片放到map中
        genRealDep2FinMap(finCardLst.toArray(new DynamicObject[0]), finCardMap);
        // This is a live key view of finCardMap, so cards added for one book are already visible
        // when the next book is processed.
        Set<String> finCardMapKeys = finCardMap.keySet();

        // For each book, real cards with no "masterId_depreuse" key get their fin cards looked up
        // by card number, the book's depreciation use and org, and fendperiodid equal to
        // 99999999999. The matching ids are then loaded with the common fields plus fieldSet and
        // added to the map.
        for (DynamicObject book : allAssetBooks) {
            Map<String, Long> number2RealIdMap = getNumber2RealMap(realCardIds, realCardsMap, finCardMapKeys, book);
            if (number2RealIdMap.size() == 0)
                continue;
            //查询字段，根据fieldSet得到需要查询的字段集
            Set<String> fieldSet2 = new HashSet<>(FaUtils.getFinCommonQueryField());
            if (fieldSet != null) {
                fieldSet2.addAll(fieldSet);
            }
            final String selector = String.join(",", fieldSet2);
            SqlBuilder queryNewFinIdSql = new SqlBuilder();
            queryNewFinIdSql.append("SELECT fid ");
            queryNewFinIdSql.append("FROM t_fa_card_fin WHERE ");
            queryNewFinIdSql.appendIn("fnumber", number2RealIdMap.keySet().toArray());
            queryNewFinIdSql.append("and fdepreuseid = ?", book.getLong(Fa.id("depreuse")));
            queryNewFinIdSql.append("and forg = ?", book.getLong(Fa.id("org")));
            queryNewFinIdSql.append("and fendperiodid = ?", 99999999999L);
            List<Long> newFinIds = new ArrayList<>(number2RealIdMap.size());
            try (DataSet dsFins = DB.queryDataSet("getFinCardByRealAndBook", new DBRoute("fa"), queryNewFinIdSql)) {
                for (Row fin : dsFins) {
                    Long finId = fin.getLong("fid");
                    newFinIds.add(finId);
                }
            }
            // The cards are loaded in full after the plain SQL only returned ids, so that the
            // selector fields are filled.
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", newFinIds)};
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
            genRealDep2FinMap(finCards, finCardMap);
        }
        return finCardMap;
    }

    /**构建实物折旧归属到财务卡片的对应关系
     * @param finCardLst 财务卡片
     * @param finCardMap 结果Map
     */
    private static void genRealDep2FinMap(DynamicObject[] finCardLst, Map<String, DynamicObject> finCardMap) {
        // Each fin card must carry realcardmasterid and a depreciation-use id; these two values
        // build the map key.
        for (DynamicObject finCard : finCardLst) {
            Long realCardMasterId = finCard.getLong("realcardmasterid");
            Long depreUseId = finCard.getLong(Fa.id("depreuse"));
            // The key is "realcardmasterid_depreuseId", for example "1001_7". A later card with
            // the same key replaces the earlier one.
            String keyStr = String.format("%s_%s", realCardMasterId, depreUseId);
            finCardMap.put(keyStr, finCard);
        }
    }

    /**只有没有财务卡片的折旧归属才需要插入新卡片，获得需要插入的number2RealIdMap
     * @param realCardIds 卡片ID
     * @param realCardsMap 卡片信息
     * @param finCardMapKeys map对应关系
     * @param book 账簿信息
     * @return map
     */
    private static Map<String, Long> getNumber2RealMap(Collection<Long> realCardIds, Map<Object, DynamicObject> realCardsMap, Set<String> finCardMapKeys, DynamicObject book) {
        // The given card id is tested against keys built from realcardmasterid, so a match needs
        // the ids passed in to be real card master ids.
        Map<String, Long> number2RealIdMap = new HashMap<>(realCardIds.size());
        for (Long realCardId : realCardIds) {
            // realCardsMap must hold an entry for each id under a Long key, or realDy is null and
            // getString throws.
            DynamicObject realDy = realCardsMap.get(realCardId);
            //如果已经存在当前折旧,不需要添加
            if (finCardMapKeys.contains(realCardId + "_" + book.getLong(Fa.id("depreuse")))) {
                continue;
            }
            // Cards that share a number overwrite each other, so only the last id for a number is
            // kept.
            number2RealIdMap.put(realDy.getString("number"), realCardId);
        }
        return number2RealIdMap;
    }

    /**
     * Builds two parallel lists with one ChangeTypeItem per change item, in input order. For
     * example, number "originalval" maps to fields "m_bef_originalval" and "m_aft_originalval" in
     * the main entry, and to "o_bef_originalval" and "o_aft_originalval" in the other entry.
     */
    public static Map<String, List<ChangeTypeItem>> getAllChangeTypeItems(
            final Collection<DynamicObject> changeItems) {
        List<ChangeTypeItem> mainChangeItems = new ArrayList<>(changeItems.size());
        List<ChangeTypeItem> otherChangeItems = new ArrayList<>(changeItems.size());
        String mainPrefix = "m";
        String otherPrefix = "o";
        String prefixKeyBefore = "bef";
        String prefixKeyAfter = "aft";
        for (DynamicObject changeItem : changeItems) {
            String number = changeItem.getString("number");
            List<String> mainFields = new ArrayList<>(2);
            String before = String.format("%s_%s_%s", mainPrefix, prefixKeyBefore, number);
            String after = String.format("%s_%s_%s", mainPrefix, prefixKeyAfter, number);
            mainFields.add(before);
            mainFields.add(after);

            List<String> otherFields = new ArrayList<>(2);
            before = String.format("%s_%s_%s", otherPrefix, prefixKeyBefore, number);
            after = String.format("%s_%s_%s", otherPrefix, prefixKeyAfter, number);
            otherFields.add(before);
            otherFields.add(after);

            ChangeTypeItem mainItem = convert2ChangeTypeItem(changeItem, mainFields);
            ChangeTypeItem otherItem = convert2ChangeTypeItem(changeItem, otherFields);

            mainChangeItems.add(mainItem);
            otherChangeItems.add(otherItem);
        }

        Map<String, List<ChangeTypeItem>> changeEntry2ChangeItems = new HashMap<>(2);
        changeEntry2ChangeItems.put("main_changebillentry", mainChangeItems);
        changeEntry2ChangeItems.put("other_changebillentry", otherChangeItems);
        return changeEntry2ChangeItems;
    }

    /**
     * Copies the item's number, name and topic; the topic becomes the form metadata key, and the
     * given field list is stored as the mapped fields.
     */
    private static ChangeTypeItem convert2ChangeTypeItem(DynamicObject baseItemDy, List<String> mainFields) {
        ChangeTypeItem changeItem = new ChangeTypeItem();
        changeItem.setItemKey(baseItemDy.getString("number"));
        changeItem.setItemName(baseItemDy.getString("name"));
        changeItem.setMapFields(mainFields);
        changeItem.setFormMeta(baseItemDy.getString("topic"));
        return changeItem;
    }

    /*
     * 获取必录的字段
     * */
    public static List<String> hasMustField() {
        // Collects the names of must-input fields from the real and fin card metadata into one
        // list, real card fields first.
        MainEntityType realCardType = MetadataServiceHelper.getDataEntityType("fa_card_real");
        MainEntityType finCardType = MetadataServiceHelper.getDataEntityType("fa_card_fin");
        List<IDataEntityProperty> realCardProps = new ArrayList<>(realCardType.getAllFields().values());
        List<IDataEntityProperty> finCardProps = new ArrayList<>(finCardType.getAllFields().values());
        realCardProps.addAll(finCardProps);
        List<String> mustInputCardFields = new ArrayList<>(realCardProps.size());

        for (IDataEntityProperty cardProp : realCardProps) {
            String field = cardProp.getName();
            if (cardProp instanceof FieldProp) {
                if (((FieldProp) cardProp).isMustInput()) {
                    mustInputCardFields.add(field);
                }
            } else if (cardProp instanceof BasedataProp) {
                if (((BasedataProp) cardProp).isMustInput()) {
                    mustInputCardFields.add(field);
                }
            } else if (cardProp instanceof MulBasedataProp) {
                if (((MulBasedataProp) cardProp).isMustInput()) {
                    mustInputCardFields.add(field);
                }
            }

            // These two names are added whatever their must-input flag. A field that is also
            // must-input, or that exists on both card types, appears more than once in the result.
            if ("originalval".equals(field) || "preresidualval".equals(field)) {
                mustInputCardFields.add(field);
            }
        }
        return mustInputCardFields;
    }

    /*
     *判断对应字段的是否无值
     * */
    public static Boolean checkEmptyField(Object fieldValue) {
        boolean isEmpty = false;
        // A localized value is empty only when it has text for the current request language and
        // that text is empty; a value with no entry for that language counts as not empty.
        if (fieldValue instanceof OrmLocaleValue) {
            String langName = RequestContext.get().getLang().name();
            if (((OrmLocaleValue) fieldValue).containsKey(langName)) {
                if (StringUtils.isEmpty(((OrmLocaleValue) fieldValue).get(langName))) {
                    isEmpty = true;
                }
            }
        } else {
            isEmpty = ObjectUtils.isEmpty(fieldValue);
        }
        return isEmpty;
    }

    /**
     * Colors after-value cells whose value differs from the before value. The row index is seq -
     * 1, because seq starts at 1; this lets the caller pass only some rows in entryEntity and
     * still hit the right grid rows. A null entryEntity means every row of the entry.
     */
    public static void setEntryCellStyleChange(boolean changeNo, boolean open, IDataModel model, EntryGrid entryGrid, String changeItemStr, String entryName, String prefix, List<DynamicObject> entryEntity, String property) {
        DynamicObjectCollection changeItemTypes = (DynamicObjectCollection) model.getValue(changeItemStr);
        if (entryEntity == null) {
            entryEntity = new ArrayList<>(model.getEntryEntity(entryName));
        }

        ArrayList<CellStyle> cellStyles = new ArrayList<>(entryEntity.size());
        for (DynamicObject dy : entryEntity) {
            int index = dy.getInt("seq") - 1;
            for (DynamicObject changeItemType : changeItemTypes) {
                DynamicObject changeItem = changeItemType.getDynamicObject("fbasedataid");
                if (changeItem != null) {
                    String number = changeItem.getString("number");
                    String fieldKey = "";
                    // The column suffix is the item number unless the item has a changeapplykey
                    // that is neither empty nor a single space. For example, prefix "m_" and
                    // number "originalval" give the columns "m_bef_originalval" and
                    // "m_aft_originalval".
                    if (changeItem.containsProperty("changeapplykey")) {
                        fieldKey = changeItem.getString("changeapplykey");
                    }
                    String befProperty = prefix + "bef_" + number;
                    String aftProperty = prefix + "aft_" + number;
                    if (fieldKey != null) {
                        if (fieldKey.isEmpty() || fieldKey.equals(" ")) {
                        } else {
                            befProperty = prefix + "bef_" + fieldKey;
                            aftProperty = prefix + "aft_" + fieldKey;
                        }
                    }
                    // A non-null property limits styling to the one after-value column whose key
                    // equals it; a property that matches no column yields no styles at all.
                    if (property != null && !aftProperty.equals(property)) {
                        continue;
                    }
                    Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                    Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
                    Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, changeNo);
                    // Changed cells get the light blue #DEE5F7. Unchanged cells are reset to white
                    // only when open is false; when open is true they are left with their current
                    // style.
                    if (changeStatus) {// 显示为天蓝色
                        CellStyle aftCellStyle = new CellStyle();
                        aftCellStyle.setFieldKey(aftProperty);
                        aftCellStyle.setRow(index);
                        aftCellStyle.setBackColor("#DEE5F7");
                        cellStyles.add(aftCellStyle);
                    } else if (!open) {
                        CellStyle aftCellStyle = new CellStyle();
                        aftCellStyle.setFieldKey(aftProperty);
                        aftCellStyle.setRow(index);
                        aftCellStyle.setBackColor("#ffffff");
                        cellStyles.add(aftCellStyle);
                    }
                }
            }
        }
        // The grid is updated once with all styles, and only when at least one style was built.
        if (!cellStyles.isEmpty()) {
            entryGrid.setCellStyle(cellStyles);
        }
    }

    /**
     * Styles every row of the entry. The row index here is the row's position in the model
     * collection counted from 0, not its seq value.
     */
    public static void setEntryCellStyleChange(boolean changeNo, boolean open, IDataModel model, EntryGrid entryGrid, String changeItemStr, String entryName, String prefix) {
        DynamicObjectCollection changeItemTypes = (DynamicObjectCollection) model.getValue(changeItemStr);
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);

        int index = 0;
        ArrayList<CellStyle> cellStyles = new ArrayList<>(entryEntity.size());
        for (DynamicObject dy : entryEntity) {
            for (DynamicObject changeItemType : changeItemTypes) {
                DynamicObject changeItem = changeItemType.getDynamicObject("fbasedataid");
                if (changeItem != null) {
                    String number = changeItem.getString("number");
                    String fieldKey = "";
                    if (changeItem.containsProperty("changeapplykey")) {
                        fieldKey = changeItem.getString("changeapplykey");
                    }
                    String befProperty = prefix + "bef_" + number;
                    String aftProperty = prefix + "aft_" + number;
                    if (fieldKey != null) {
                        if (fieldKey.isEmpty() || fieldKey.equals(" ")) {
                        } else {
                            befProperty = prefix + "bef_" + fieldKey;
                            aftProperty = prefix + "aft_" + fieldKey;
                        }
                    }
                    Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                    Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);
                    Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, changeNo);
                    if (changeStatus) {//显示为天蓝色
                        CellStyle aftCellStyle = new CellStyle();
                        aftCellStyle.setFieldKey(aftProperty);
                        aftCellStyle.setRow(index);
                        aftCellStyle.setBackColor("#DEE5F7");
                        cellStyles.add(aftCellStyle);
                    } else if (!open) {
                        CellStyle aftCellStyle = new CellStyle();
                        aftCellStyle.setFieldKey(aftProperty);
                        aftCellStyle.setRow(index);
                        aftCellStyle.setBackColor("#ffffff");
                        cellStyles.add(aftCellStyle);
                    }

                }
            }
            // The index is advanced once per row after all change items, so every column of a row
            // shares the same index.
            index++;
        }
        if (!cellStyles.isEmpty()) {
            entryGrid.setCellStyle(cellStyles);
        }
    }

    /**
     * The before and after values are stored as text. They are re-read by the field's property
     * type so the comparison gets Long or BigDecimal values instead of raw strings; other types,
     * booleans included, stay as strings. The field must have the form "entity.prop".
     */
    public static boolean checkChangeStatus(DynamicObject dy, boolean changeNo) {
        Object befValue = dy.getString("beforevalue");
        Object aftValue = dy.getString("aftervalue");
        String mateFiledStr = dy.getString("field");
        String[] mateArr = mateFiledStr.split("\\.");
        String propertyName = mateArr[1];
        MainEntityType dyType = EntityMetadataCache.getDataEntityType(mateArr[0]);
        DynamicProperty property = dyType.getProperty(propertyName);
        // Integer properties are read as long too, so integer and long fields compare the same
        // way.
        if ((property instanceof BasedataProp) || (property instanceof OrgProp) || (property instanceof UserProp)|| (property instanceof LongProp)
                || (property instanceof IntegerProp)) {
            befValue = dy.getLong("beforevalue");
            aftValue = dy.getLong("aftervalue");
        } else if (property instanceof BooleanProp) {
            befValue = dy.getString("beforevalue");
            aftValue = dy.getString("aftervalue");
        } else if (property instanceof AmountProp || property instanceof DecimalProp) {
            befValue = dy.getBigDecimal("beforevalue");
            // An empty after value for an amount or decimal becomes null instead of being read as
            // a number.
            aftValue = StringUtils.isEmpty(dy.getString("aftervalue")) ? null : dy.getBigDecimal("aftervalue");
        }

        Boolean changeStatus = FaBizUtils.checkChangeStatus(befValue, aftValue, changeNo);
        return changeStatus;
    }

}
