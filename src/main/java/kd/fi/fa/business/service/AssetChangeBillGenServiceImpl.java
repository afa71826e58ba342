/*
 * Builds an asset change bill of entity fa_change_dept from a request map, then submits and audits
 * it. generateChangeBill first checks that the required keys are present. generateAssetChangeBill
 * then resolves the org, the change type, the applier and the org's books. It fills the field
 * entries through fillChangeEntry, which loads the real and financial cards, records before
 * values, resolves after values and runs the repeat and future-use checks. Finally it groups those
 * entries into real-card entries with nested financial-card entries. The doGenerate variants run
 * the save, submit and audit operations inside one transaction and turn every failed result into a
 * KDBizException through handleOperationResult.
 */
package kd.fi.fa.business.service;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.service.api.AssetChangeBillGenService;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

import org.apache.commons.collections.MapUtils;

/**
 * Has no fields, so each call works only on its arguments and the data it loads.
 */
public class AssetChangeBillGenServiceImpl implements AssetChangeBillGenService {

    /**
     * Validation runs before generation so that a missing org, changedate or changetype is
     * reported with the parameter's name rather than failing later in a lookup. The bill is never
     * saved separately: submit receives the new object itself.
     */
    @Override
    public OperationResult generateChangeBill(Map<String, Object> params) {
        OperationResult result = new OperationResult();

        // 校验参数的合理性
        validateParam(params);

        // 生成资产变更单
        DynamicObject bill = generateAssetChangeBill(params);

        // 提交并审核
        doGenerate(bill);

        // Writes the bill number and primary key back into the caller's map, so params must be
        // mutable. Both are read only after doGenerate has run submit and audit on the bill.
        params.put("billno", bill.getString("billno"));
        params.put("id", bill.getPkValue());

        // The result carries only the single new primary key; failures never reach here because
        // every step throws instead.
        result.setSuccessPkIds(Collections.singletonList(bill.getPkValue()));
        return result;
    }

    @Override
    public void doGenerate(DynamicObject changeBill) {
        // The same option object, with these three variables set to fixed values, is passed to
        // both submit and audit.
        OperateOption option = OperateOption.create();
        option.setVariableValue("IGNORE_API", "true");
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("WF", "FALSE");

        // TX.required gives the two operations a shared transaction. Any exception marks it for
        // rollback, so a failed audit also undoes the submit. The exception is then rethrown
        // unchanged to the caller.
        try (TXHandle h = TX.required()) {
            try {
                // 提交
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "fa_change_dept", new DynamicObject[]{changeBill}, option);
                // Submit receives the bill object, while audit receives only its primary key, so
                // the bill must have a primary key once submit has run.
                handleOperationResult(submitResult);

                //审核
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "fa_change_dept", new Object[]{changeBill.getPkValue()}, option);
                handleOperationResult(auditResult);
            } catch (Exception e1) {
                h.markRollback();
                throw e1;
            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Delegates with a fresh option, so none of the skip variables are set and the save step
     * always runs.
     */
    @Override
    public void doGenerateWithSave(DynamicObject changeBill) {
        // Uses a new OperateOption, which is why the defaults below are all applied.
        doGenerateWithSave(OperateOption.create(), changeBill);

    }

    @Override
    public void doGenerateWithSave(OperateOption option, DynamicObject changeBill) {
        // These defaults are applied only when the caller has not set the variable, so a caller's
        // own value wins. WF, by contrast, is overwritten unconditionally before submit. The
        // caller's option object is modified in place.
        if (!option.containsVariable("IGNORE_API")) {
            option.setVariableValue("IGNORE_API", "true");
        }
        if (!option.containsVariable("ishasright")) {
            option.setVariableValue("ishasright", String.valueOf(true));
        }

        // Save, submit and audit share one transaction. Any exception marks it for rollback before
        // being rethrown, so a failed audit also undoes the save and the submit.
        try (TXHandle h = TX.required()) {
            try {
                // 保存
                if (!option.containsVariable("IGNORE_SAVE") || !"true".equals(option.getVariableValue("IGNORE_SAVE"))) {
                    OperationResult saveResult = OperationServiceHelper.executeOperate("save", "fa_change_dept", new DynamicObject[]{changeBill}, option);
                    handleOperationResult(saveResult);
                }

                // 提交
                option.setVariableValue("WF", "FALSE");
                // From here on, operations refer to the bill by its primary key only, which the
                // save has just assigned or the caller has already provided.
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "fa_change_dept", new Object[]{changeBill.getPkValue()}, option);
                handleOperationResult(submitResult);

                // 审核
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "fa_change_dept", new Object[]{changeBill.getPkValue()}, option);
                handleOperationResult(auditResult);
            } catch (Exception e1) {
                h.markRollback();
                throw e1;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Checks only that the values are present. org and changetype must be nested maps with a
     * non-empty number, and changedate must be a non-empty string. The date format and the
     * existence of the org and change type are checked later in generateAssetChangeBill. A missing
     * map and an empty number produce the same message naming the key.
     */
    private void validateParam(Map<String, Object> params) {

        Map<String, Object> orgMap = MapUtils.getMap(params, "org");
        if (orgMap == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("请求体中%s参数不正确，请根据API清单检查请求体数据。", "AssetChangeBillGenServiceImpl_0", "fi-fa-business"), "org"));
        }

        String orgNum = MapUtils.getString(orgMap, "number");
        if (StringUtils.isEmpty(orgNum)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("请求体中%s参数不正确，请根据API清单检查请求体数据。", "AssetChangeBillGenServiceImpl_0", "fi-fa-business"), "org"));
        }

        String changeDate = MapUtils.getString(params, "changedate");
        if (StringUtils.isEmpty(changeDate)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("请求体中%s参数不正确，请根据API清单检查请求体数据。", "AssetChangeBillGenServiceImpl_0", "fi-fa-business"), "changedate"));

        }

        Map<String, Object> changeType = MapUtils.getMap(params, "changetype");
        if (changeType == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("请求体中%s参数不正确，请根据API清单检查请求体数据。", "AssetChangeBillGenServiceImpl_0", "fi-fa-business"), "changetype"));
        }

        String changeTypeNum = MapUtils.getString(changeType, "number");
        if (StringUtils.isEmpty(changeTypeNum)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("请求体中%s参数不正确，请根据API清单检查请求体数据。", "AssetChangeBillGenServiceImpl_0", "fi-fa-business"), "changetype"));
        }
    }

    private DynamicObject generateAssetChangeBill(Map<String, Object> params) {

        // Starts from a new, unsaved bill. Its status and creator come from fixed values and the
        // current request user, not from params.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_change_dept");
        //设置单据状态
        bill.set("billstatus", "A");
        //设置创建人
        bill.set("creator", RequestContext.get().getCurrUserId());

        // Reads the same keys that validateParam has already checked for presence.
        Map<String, Object> orgMap = MapUtils.getMap(params, "org");
        String orgNum = MapUtils.getString(orgMap, "number");

        // 查询组织并验证是否存在
        DynamicObject orgDyn =
                BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[] { new QFilter("number", "=", orgNum) });
        // The org is looked up by number through the cache, and an unknown number stops generation
        // with a message naming that number.
        if (orgDyn == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("编码为%s的组织不存在。", "AssetChangeBillGenServiceImpl_1", "fi-fa-business"), orgNum));
        }
        bill.set("org", orgDyn);

        Map<String, Object> changeType = MapUtils.getMap(params, "changetype");
        String changeTypeNum = MapUtils.getString(changeType, "number");
        // 查询变更类型并验证是否存在
        DynamicObject chgTypeDyn = BusinessDataServiceHelper.loadSingleFromCache("fa_change_type",
                new QFilter[] { new QFilter("number", "=", changeTypeNum) });
        if (chgTypeDyn == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("编码为%s的变更类型不存在。", "AssetChangeBillGenServiceImpl_2", "fi-fa-business"), changeTypeNum));
        }
        bill.set("changetype", chgTypeDyn);

        // The applier is optional. When it is given, it must match a user number, and the bill
        // stores that user's id rather than the number.
        String applier = MapUtils.getString(params, "applier");
        if (StringUtils.isNotEmpty(applier)) {
            DynamicObject basUser =
                    BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[] { new QFilter("number", "=", applier) });
            if (basUser == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("编码为%s的用户不存在。", "AssetChangeBillGenServiceImpl_3", "fi-fa-business"), applier));
            }
            bill.set("appliantid", basUser.getLong("id"));
        }

        String remark = MapUtils.getString(params, "remark");
        bill.set("remark", remark);

        // The source type is a fixed value and is not taken from params.
        bill.set("sourcetype", "5");

        // 当前组织的所有已生效账簿
        Map<Object, DynamicObject> orgBooks = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
                new QFilter[] { new QFilter("org", "=", orgDyn.getPkValue()), new QFilter("status", "=", "C") });
        // 按折旧用途编码映射账簿
        Map<String, DynamicObject> orgDepBookMap = orgBooks.values().stream().collect(Collectors.toMap((b) -> b.getString("depreuse.number"), b -> b));

        // 组织的主账簿
        DynamicObject mainBook = orgBooks.values().stream().filter(book -> book.getBoolean("ismainbook")).findFirst().get();

        // The change date must use the yyyy-MM-dd pattern. A ParseException is replaced by a
        // localized message about the accounting date format.
        Date changeDate;
        String changeDateStr = MapUtils.getString(params, "changedate");
        try {
            changeDate = DateUtil.parseDate(changeDateStr, "yyyy-MM-dd", false);
        } catch (ParseException e) {
            throw new KDBizException(ResManager.loadKDString("记账日期的日期格式不正确", "AssetChangeBillGenServiceImpl_4", "fi-fa-business"));
        }
        // The reference period end comes from the main book only, even when the org has several
        // books.
        Date curPEndDate = mainBook.getDynamicObject("curperiod").getDate("enddate");

        // The parsed date is stored on the bill before the future-date check, and that check only
        // decides the isFuture flag and the period-consistency rule.
        bill.set("changedate", changeDate);

        // 判断是否是未来日期
        boolean isFuture = DateUtil.compareShortDate(changeDate, curPEndDate) > 0;
        // The date counts as future when compareShortDate puts it after the main book's current
        // period end; for example, the day after the period end is future. In that case every
        // loaded book must share one current period.
        if (isFuture) {
            // 如果是未来日期，则所有账簿的当前期间必须相同
            long bookCurPeriodId = 0;
            // The first book's period id becomes the reference, and any book whose period id
            // differs from it throws. For example, period ids 7, 7 and 8 fail on the third book.
            for (DynamicObject book : orgBooks.values()) {
                long periodId = book.getLong(Fa.id("curperiod"));
                if (bookCurPeriodId == 0) {
                    bookCurPeriodId = periodId;
                }
                if (bookCurPeriodId != periodId) {
                    throw new KDBizException(ResManager.loadKDString("所有账簿当前期间不一致", "AssetChangeBillGenServiceImpl_5", "fi-fa-business"));
                }
            }
        }

        // 填充变更字段分录
        DynamicObjectCollection fieldColl = bill.getDynamicObjectCollection("fieldentry");
        // fieldentry must be a list of maps. If the key is missing, fillChangeEntry fails at
        // fieldList.size() with a NullPointerException before any entry is added.
        List<Map<String, Object>> fieldEntries = (List<Map<String, Object>>)params.get("fieldentry");
        // isFuture is passed on so that fillChangeEntry rejects changes to financial-card fields
        // when the date lies beyond the current period.
        fillChangeEntry(orgDyn.getLong("id"), chgTypeDyn, fieldColl, fieldEntries, orgDepBookMap, isFuture);

        // 填充实物卡片分录，根据变更字段
        DynamicObjectCollection realEntryColl = bill.getDynamicObjectCollection("realentry");

        // Groups the field entries by real card. Each distinct real card yields one realentry, and
        // each distinct financial card under it yields one finentry. card2FieldEntry keeps only
        // the last field entry per card, and finCard2FieldEntry the last field entry per financial
        // card, from which each finentry takes isadjustdepre and bizdate.
        Map<Long, Set<Long>> realCard2FinCardMap = new HashMap<>();
        // Later rows for the same card overwrite earlier ones. This is harmless for realcard,
        // because every row for a card number holds the same loaded real card.
        Map<Long, DynamicObject> card2FieldEntry = new HashMap<>();
        Map<Long, DynamicObject> finCard2FieldEntry = new HashMap<>();
        Map<Long, DynamicObject> finCardMap = new HashMap<>();
        // realcard1 is always set by fillChangeEntry, which throws for unknown card numbers, so
        // realCard is never null here.
        for (DynamicObject fieldEntry : fieldColl) {
            DynamicObject realCard = fieldEntry.getDynamicObject("realcard1");
            long cardId = realCard.getLong("id");
            card2FieldEntry.put(cardId, fieldEntry);
            Set<Long> finCardColl = realCard2FinCardMap.get(cardId);
            if (finCardColl == null) {
                finCardColl = new HashSet<>();
            }
            // The put repeats on every row, which only stores the same set again for cards already
            // seen.
            realCard2FinCardMap.put(cardId, finCardColl);
            DynamicObject finCard = fieldEntry.getDynamicObject("fincard1");
            // fincard1 is set only when a current financial card matched the card and depreciation
            // use. A real card whose rows all lack one still gets a realentry, but with no
            // finentry.
            if (finCard != null) {
                finCardMap.put(finCard.getLong("id"), finCard);
                finCard2FieldEntry.put(finCard.getLong("id"), fieldEntry);
                finCardColl.add(finCard.getLong("id"));
            }
        }

        // For example, rows (card A, use 1), (card A, use 2) and (card B, no financial card) give
        // two realentries: A with two finentries and B with none. HashMap iteration means
        // realentry order need not follow the input order.
        for (Map.Entry<Long, Set<Long>> cardEntry : realCard2FinCardMap.entrySet()) {
            DynamicObject realEntry = realEntryColl.addNew();
            DynamicObject fieldEntry = card2FieldEntry.get(cardEntry.getKey());
            realEntry.set("realcard", fieldEntry.get("realcard1"));
            DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
            Set<Long> finCardIds = cardEntry.getValue();
            // The ids sit in a HashSet, so finentry order under a real card is unspecified.
            for (Long finCardId : finCardIds) {
                DynamicObject finCard = finCardMap.get(finCardId);
                DynamicObject finEntry = finEntries.addNew();
                finEntry.set("depreuse",finCard.get("depreuse"));
                finEntry.set("currency",finCard.get("currency"));
                finEntry.set("fincard",finCard);
                // When several rows change fields of one financial card, the last of those rows
                // supplies isadjustdepre and bizdate. checkAdjustDepre has already made
                // isadjustdepre equal for them, but their bizdate values may differ.
                DynamicObject finFieldEntry = finCard2FieldEntry.get(finCardId);
                finEntry.set("isadjustdepre",finFieldEntry.get("isadjustdepre1"));
                finEntry.set("bizdate",finFieldEntry.get("bizdate1"));
            }

        }



        return bill;
    }

    /**
     * Adds one field entry per request row, in input order. It first bulk-loads the real cards
     * named in the rows, the change items of the change type, and the current financial cards of
     * every org book. For each row it then resolves the card, the depreciation use and the
     * financial card, reads the before value and resolves the after value. Once every row has been
     * added, the duplicate check runs, followed by the future-use check over the finished entries.
     */
    private void fillChangeEntry(long orgId, DynamicObject chgTypeDyn, DynamicObjectCollection fieldEntryBills,
                                 List<Map<String, Object>> fieldList, Map<String, DynamicObject> orgDepBookMap, boolean isFuture) {

        // The capacity is sized to the row count with a load factor of 1, and the set keeps each
        // real card number once however many rows name it.
        Set<String> cardNumberSet = new HashSet<>(fieldList.size(), 1);

        for (Map<String, Object> fieldRow : fieldList) {
            Map<String, Object> realcard = MapUtils.getMap(fieldRow, "realcard1");
            String cardNum = MapUtils.getString(realcard, "number");
            cardNumberSet.add(cardNum);
        }

        // 查询实物卡片
        QFilter[] filterRCard = { new QFilter("org", "=", orgId), new QFilter("id", "=", "masterid", true),
                new QFilter("number", "in", cardNumberSet) };

        // Loads the org's real cards whose number is among the collected ones, with the additional
        // id/masterid condition.
        Map<Object, DynamicObject> cardRealMap = BusinessDataServiceHelper.loadFromCache("fa_card_real", filterRCard);

        Set<Long> rCardIdSet = new HashSet<>(cardNumberSet.size());
        HashMap<String, DynamicObject> numberCardMap = new HashMap<>(cardNumberSet.size());

        // Numbers absent from the result have no map entry, which the row loop below reports as a
        // missing real card.
        for (DynamicObject rCard : cardRealMap.values()) {
            String rCardNumber = (String)rCard.get("number");
            numberCardMap.put(rCardNumber, rCard);
            rCardIdSet.add(rCard.getLong("id"));
        }

        // 获取当前变更类型的所有分录
        DynamicObjectCollection chgItemEntry = chgTypeDyn.getDynamicObjectCollection("changetypeentry");

        // 根据字段名称找变更项目mapping
        Map<String, DynamicObject> chgItemMap =
                (Map<String, DynamicObject>)chgItemEntry.stream().map(item -> item.getDynamicObject("changeitem"))
                        .collect(Collectors.toMap(item -> item.getString("topic") + "." + item.getString("number"), item -> item));

        // Sized for the worst case of one financial card per real card per book.
        List<DynamicObject> fCards = new ArrayList<>(rCardIdSet.size() * orgDepBookMap.size());

        // 只取当前有效的财务卡片
        for (Map.Entry<String, DynamicObject> bookEntry : orgDepBookMap.entrySet()) {
            // One query per book. Each query keeps cards of that book with the fixed endperiod
            // value, which the existing comment marks as current, and with a number among the real
            // card numbers found.
            DynamicObject assetBook = bookEntry.getValue();
            Long assetBookId = assetBook.getLong("id");
            Map<Object, DynamicObject> cards = BusinessDataServiceHelper.loadFromCache("fa_card_fin",
                    new QFilter[] { new QFilter("org", "=", orgId), new QFilter("endperiod", "=", 99999999999L),
                            new QFilter("assetbook", "=", assetBookId), new QFilter("number", "in", numberCardMap.keySet()) });
            fCards.addAll(cards.values());
        }

        // Each key joins the real card number and the depreciation use id, for example C001_12.
        // This is the same shape as rid_duid_key below, so a row finds the card of its own book.
        Map<String, DynamicObject> cardKeyMap = new HashMap<>(fCards.size());
        for (DynamicObject fCard : fCards) {
            StringBuilder key = new StringBuilder(fCard.getString("realcard.number"));
            key.append("_");
            key.append(fCard.getString("depreuse.id"));
            cardKeyMap.put(key.toString(), fCard);
        }

        // Each row yields exactly one field entry. The entry is added before any check, so a later
        // throw leaves it partly filled, and the whole bill is abandoned in that case.
        for (Map<String, Object> fieldRow : fieldList) {

            DynamicObject entryBill = fieldEntryBills.addNew();
            Map<String, Object> realcard = MapUtils.getMap(fieldRow, "realcard1");
            String cardNum = MapUtils.getString(realcard, "number");

            DynamicObject realCardDyn = numberCardMap.get(cardNum);
            if (realCardDyn == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的实物卡片不存在。", "AssetChangeBillGenServiceImpl_6", "fi-fa-business"), cardNum));
            }
            // Writes the resolved id back into the request's nested map, so the caller's data is
            // changed as a side effect.
            realcard.put("id", realCardDyn.getLong("id"));

            entryBill.set("realcard1", realCardDyn);
            entryBill.set("assetnumber", realCardDyn.getString("number"));

            Map<String, Object> depreuse = MapUtils.getMap(fieldRow, "depreuse1");
            String depruseNum = MapUtils.getString(depreuse, "number");
            // The depreciation use is found through the org's effective books by its number, so a
            // use with no effective book in this org is rejected. The message shows the org id,
            // not its number.
            DynamicObject depUseDyn = orgDepBookMap.get(depruseNum);
            if (depUseDyn == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织[%1$s]不存在折旧用途[%2$s]的资产账簿。",
                        "AssetChangeBillGenServiceImpl_7", "fi-fa-business"), orgId, depruseNum));
            }
            depreuse.put("id", depUseDyn.getLong("depreuse.id"));
            entryBill.set("depreuse1", depUseDyn.getDynamicObject("depreuse"));

            // Built from the book's depreciation use id, so it lines up with the cardKeyMap keys
            // built from each financial card.
            String rid_duid_key = realCardDyn.getString("number") + "_" + depUseDyn.getLong("depreuse.id");

            // A missing financial card is tolerated here and becomes an error only when the
            // changed field belongs to fa_card_fin.
            DynamicObject finCardDyn = cardKeyMap.get(rid_duid_key);
            if (finCardDyn != null) {
                entryBill.set("fincard1", finCardDyn);
                entryBill.set("currency1", finCardDyn.get("currency"));
                entryBill.set("basecurrency1", finCardDyn.get("basecurrency"));
            }

            String chgField = MapUtils.getString(fieldRow, "field");
            DynamicObject chgItem = chgItemMap.get(chgField);
            if (chgItem == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("变更字段[%s]不在变更类型范围中。", "AssetChangeBillGenServiceImpl_8", "fi-fa-business"), chgField));
            }

            // The field is stored in its topic.number form, which checkRepeatChangeField and
            // checkAdjustDepre later compare as a string.
            entryBill.set("field", chgField);

            // These stay null when the topic is neither card entity, so the format check is
            // skipped and the after value is stored as given.
            IDataEntityProperty prop = null;
            String chgTopic = chgItem.getString("topic");
            Object befValue = null;

            // The change item's number doubles as the property name on the card, and it is used
            // both to read the before value and to fetch the property metadata that decides how
            // the after value is checked.
            if ("fa_card_real".equals(chgTopic)) {
                befValue = realCardDyn.get(chgItem.getString("number"));
                prop = realCardDyn.getDataEntityType().getProperties().get(chgItem.getString("number"));
            } else if ("fa_card_fin".equals(chgTopic)) {
                // Financial-card fields are refused for future dates, even when a financial card
                // exists.
                if (isFuture) {
                    // 如果是未来日期，抛出异常
                    throw new KDBizException(ResManager.loadKDString("记账日期不在当前期间，不允许变更财务卡片字段。",
                            "AssetChangeBillGenServiceImpl_9", "fi-fa-business"));
                }
                if (finCardDyn == null) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("实物卡片[%s]不存在对应的财务卡片。", "AssetChangeBillGenServiceImpl_10",
                                    "fi-fa-business"), cardNum));
                }
                befValue = finCardDyn.get(chgItem.getString("number"));
                prop = finCardDyn.getDataEntityType().getProperties().get(chgItem.getString("number"));
            }

            // 变更前值
            if (befValue instanceof DynamicObject) {
                // Before values are normalized: base data becomes its primary key as text, and a
                // Timestamp becomes yyyy-MM-dd text. Anything else is stored unchanged.
                befValue = ((DynamicObject)befValue).getPkValue().toString();
            } else if (befValue instanceof Timestamp) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                befValue = sdf.format(befValue);
            }
            entryBill.set("beforevalue", befValue);

            // 变更后值
            Object aftValue = MapUtils.getObject(fieldRow, "aftervalue");
            // The format is checked against the target property before any base-data lookup, so a
            // malformed quantity or date fails here with the value in the message.
            checkFieldFormat(prop, aftValue);

            // For base-data fields, the request gives the number of the target record. The lookup
            // loads only id, number and display name, and the entry stores the record's primary
            // key, not the number.
            if (prop instanceof BasedataProp) {

                // A null after value passes checkFieldFormat, so base-data fields need this
                // separate null check.
                if (Objects.isNull(aftValue)) {
                    throw new KDBizException(ResManager.loadKDString("基础资料类型字段变更后值不能为空。", "AssetChangeBillGenServiceImpl_11",
                            "fi-fa-business"));
                }

                BasedataProp basedataProp = (BasedataProp)prop;
                String entityId = basedataProp.getBaseEntityId();
                String numberProp = basedataProp.getNumberProp();
                String nameProp = basedataProp.getDisplayProp();

                DynamicObject baseDataDyn = BusinessDataServiceHelper
                        .loadSingleFromCache(entityId, String.join(",", "id", numberProp, nameProp),
                                new QFilter[] { new QFilter(numberProp, "=", aftValue.toString()) });

                if (baseDataDyn == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("变更后值不正确：不存在编码为%s的基础资料。",
                            "AssetChangeBillGenServiceImpl_12", "fi-fa-business"), aftValue));
                }
                entryBill.set("aftervalue", baseDataDyn.getPkValue());
            } else {
                entryBill.set("aftervalue", aftValue);
            }

            String reason = MapUtils.getString(fieldRow, "reason");
            entryBill.set("reason", reason);

            // MapUtils.getBoolean returns null when the key is absent or cannot be converted, and
            // that value is stored as it is.
            Boolean isAdjust = MapUtils.getBoolean(fieldRow, "isadjustdepre1");
            entryBill.set("isadjustdepre1", isAdjust);

            Date bizDate;
            // bizdate1 is parsed with the same pattern as changedate, but failures get their own
            // message about the business date.
            String bizDateStr = MapUtils.getString(fieldRow, "bizdate1");
            try {
                bizDate = DateUtil.parseDate(bizDateStr, "yyyy-MM-dd", false);
            } catch (ParseException e) {
                throw new KDBizException(ResManager.loadKDString("业务日期的日期格式不正确", "AssetChangeBillGenServiceImpl_13", "fi-fa-business"));
            }

            entryBill.set("bizdate1", bizDate);

        }

        // 变更字段的重复性校验
        checkRepeatChangeField(fieldEntryBills);

        // 校验未来适用
        checkAdjustDepre(fieldEntryBills);
    }

    /**
     * 变更值格式和字段类型匹配
     */
    private void checkFieldFormat(IDataEntityProperty propType, Object value){
        // A null value is accepted here, and only base-data fields reject it, in the caller. A
        // null or unmatched property type also passes without any check.
        if (value == null){
            return;
        }
        // Every parse failure, whether a NumberFormatException or a ParseException, is caught and
        // reported as one format message that includes the value.
        try {
            if(propType instanceof QtyProp){
                // Quantities only need to parse as a double; the parsed number is not kept.
                Double.parseDouble(value.toString());
            }else if(propType instanceof DateProp){
                DateProp dateProp = (DateProp)propType;
                DateFormat dateFormat = dateProp.getDateFormat();
                // With lenient parsing off, an impossible date such as day 30 of February fails
                // instead of rolling over into the next month. The pattern is the property's own
                // date format.
                dateFormat.setLenient(false);
                dateFormat.parse(value.toString());
            }else if(propType instanceof DateTimeProp){
                DateTimeProp dateProp = (DateTimeProp)propType;
                DateFormat dateFormat = dateProp.getDateFormat();
                dateFormat.setLenient(false);
                dateFormat.parse(value.toString());
            }else if(propType instanceof BasedataProp) {
                // 基础资料由调用方单独校验
            }
        }catch (Exception e){
            throw new KDBizException(String.format(ResManager.loadKDString("变更后值(%s)格式不正确，请检查传入参数是否和字段类型匹配", "AssetChangeBillGenServiceImpl_14",
                    "fi-fa-business"), value));
        }
    }


    /**
     * 属性【未来适用】的校验规则：
     * 1、同一张卡片同一折旧用途的分录的属性【未来适用】必须一致
     * 2、变更使用状态时，只支持未来适用
     * 3、除使用状态外，只有 FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE 中的字段可以勾选未来适用
     */
    private void checkAdjustDepre(DynamicObjectCollection fieldEntries) {

        // Remembers the first isadjustdepre value seen for each key of asset number plus
        // depreciation use id.
        Map<String, Boolean> adjustDepreMap = new HashMap<>(fieldEntries.size());

        for (int i = 0; i < fieldEntries.size(); i++) {
            DynamicObject row = (DynamicObject)fieldEntries.get(i);
            String realCardNumber = row.getString("assetnumber");
            long depreUseId = row.getLong(Fa.id("depreuse1"));
            String key = realCardNumber + "_" + depreUseId;
            String changeField = row.getString("field");
            boolean isAdjustDepre = row.getBoolean("isadjustdepre1");

            // For example, rows (A, use 5, field x, true) and (A, use 5, field y, false) share the
            // key A_5, so the second row throws. The same card under use 6 is checked on its own.
            if (!adjustDepreMap.containsKey(key)) {
                adjustDepreMap.put(key, isAdjustDepre);
            } else if (isAdjustDepre != adjustDepreMap.get(key)) {
                throw new KDBizException(
                        ResManager.loadKDString("折旧用途相同的卡片，“未来适用”的值必须相同。", "AssetChangeBillGenServiceImpl_15", "fi-fa-business"));
            }

            // The remaining two checks look at each row alone, so they apply even to the first row
            // of a key.
            if ("fa_card_real.usestatus".equals(changeField) && !isAdjustDepre) {
                throw new KDBizException(
                        ResManager.loadKDString("变更使用状态时，只能做未来适用的变更", "AssetChangeBillGenServiceImpl_16", "fi-fa-business"));
            }

            // usestatus is excluded here because the rule above already requires it to be
            // future-use.
            if (!"fa_card_real.usestatus".equals(changeField) && !FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(changeField) && isAdjustDepre) {
                throw new KDBizException(
                        ResManager.loadKDString("本字段不能做未来适用的变更，请修改", "AssetChangeBillGenServiceImpl_17", "fi-fa-business"));
            }

        }
    }

    /**
     * 资产编号+变更字段，做重复性校验（包含资产编号+折旧用途重复性判断）
     */
    private void checkRepeatChangeField(DynamicObjectCollection fieldEntries) {

        // Holds one key per asset number, depreciation use id and field, in the order the rows are
        // checked.
        Set<String> changeFieldKeys = new HashSet<>(fieldEntries.size());

        for (DynamicObject row : fieldEntries) {
            String assetNumber = row.getString("assetnumber");
            String field = row.getString("field");
            long depreuse = row.getLong(Fa.id("depreuse1"));
            // add returns false on a second occurrence. For example, card A with use 5 changing
            // fa_card_real.usestatus twice throws, while the same field under use 6 is allowed.
            boolean addRes = changeFieldKeys.add(assetNumber + "_" + depreuse + "_" + field);
            if (!addRes) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("卡片【%1$s】有重复的变更字段【%2$s】。", "AssetChangeBillGenServiceImpl_18", "fi-fa-business"),
                                assetNumber, field));
            }
        }

    }

    private void handleOperationResult(OperationResult operationResult) {
        // Messages from all error and validation infos are joined with no separator. getMessage is
        // used only when that list is empty. The thrown exception lets the callers' transactions
        // roll back.
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> allError = operationResult.getAllErrorOrValidateInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo info : allError) {
                    errorInfo.append(info.getMessage());
                }
            } else {
                errorInfo.append(operationResult.getMessage());
            }
            String msg = String.format("%s %s", ResManager.loadKDString("生成资产变更单失败:", "AssetChangeBillGenServiceImpl_19", "fi-fa-business"),
                    errorInfo.toString());
            throw new KDBizException(msg);
        }
    }

}
