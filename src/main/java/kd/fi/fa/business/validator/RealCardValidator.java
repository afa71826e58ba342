/*
 * Checks fixed-asset cards stored as fa_card_real before the save, submit, unaudit and delete
 * operations. Each public entry point creates a map from a card's data entity index to a list of
 * localized messages and passes it through a fixed sequence of private checks, which add to it
 * with computeIfAbsent, so one card can gather messages from several checks. Some checks read only
 * fields already loaded on the cards; others batch their ids into one query per table. A few
 * conditions throw KDBizException instead and stop the whole batch: no period data at all, or a
 * stored duplicate number that cannot be matched to a card in the batch.
 */
package kd.fi.fa.business.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Holds no state besides the logger; every method is static and works only on the entities and map
 * it is given.
 */
public class RealCardValidator {

    /**
     * Used only by validateNumberRepeat, to record the number map just before it throws.
     */
    private static final Log logger = LogFactory.getLog(RealCardValidator.class);

    /**
     * 所有操作通用的校验
     */
    public static Map<Integer, List<String>> validateForAllOption(ExtendedDataEntity[] dataEntities) {
        // Only the card number uniqueness check runs for every operation; an empty map means the
        // batch passed.
        Map<Integer, List<String>> errorInfo = new HashMap<>(4);

        // 卡片编号重复性校验
        validateNumberRepeat(dataEntities, errorInfo);

        return errorInfo;
    }

    /**
     * 使用资产卡片保存用到
     */
    public static Map<Integer, List<String>> validateForSave(ExtendedDataEntity[] dataEntities) {
        Map<Integer, List<String>> errorInfo = new HashMap<>(4);

        // 未启用实物启用日期不能小于所有期间类型的最小时间
        List<DynamicObject> realCardList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        // The start-date check runs for the whole batch as soon as one card is IMPORT or INITIAL,
        // so the loop stops at the first match. Once it runs, every card is checked, apart from
        // the flags the check itself skips.
        boolean needCheckAccountDate = false;
        for (DynamicObject realCard : realCardList) {
            String sourceFlag = realCard.getString("sourceflag");
            if (SourceFlagEnum.IMPORT.name().equals(sourceFlag)
                    || SourceFlagEnum.INITIAL.name().equals(sourceFlag)) {
                needCheckAccountDate = true;
                break;
            }
        }
        // When no card qualifies, bd_period is not queried, so the no-period exception cannot
        // occur on save.
        if (needCheckAccountDate) {
            validateAccountDateAndPeriod(dataEntities, errorInfo);
        }

        // 使用部门在当前资产组织下可用
        validateHeadUseDept(dataEntities, errorInfo);
        // 资产类别为明细类别——
        validateAssetCat(dataEntities, errorInfo);
        // 当前资产组织(或有效授权组织)为叶子节点
        validateAssetUnitIsLeaf(dataEntities, errorInfo);
        // 来源方式为叶子节点
        validateOriginMethodIsLeaf(dataEntities, errorInfo);
        // 使用状态是叶子节点
        validateUseStatusIsLeaf(dataEntities, errorInfo);
        // 初始化租赁合同下推数据不可以修改关键字段
        validateUpdateImportFromLease(dataEntities, errorInfo);
        // 数据资产卡片已下推
        validateDataAssetPushed(dataEntities, errorInfo);

        // Checks run in the order above and none of them stops the later ones, so every failing
        // rule adds its own message.
        return errorInfo;
    }

    /**
     * Stops a card created from a data asset card (sourceflag DATAASSET, srcbillid pointing at
     * fa_dataasset_card) from being saved when a different stored DATAASSET card already points at
     * the same data asset.
     */
    private static void validateDataAssetPushed(ExtendedDataEntity[] dataEntities, Map<Integer, List<String>> errorInfo) {
        Map<Long, ExtendedDataEntity> idToCard = new HashMap<>(dataEntities.length);
        Map<Long, Long> dataAssetRealCardMap = new HashMap<>(dataEntities.length);
        Set<Long> dataAssetIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            if (SourceFlagEnum.DATAASSET.name().equals(realCard.getString("sourceflag"))) {
                long dataAssetId = realCard.getLong("srcbillid");
                dataAssetIds.add(dataAssetId);
                long realCardId = realCard.getLong("id");
                idToCard.put(realCardId, dataEntity);
                // When two batch cards name the same data asset, the later one replaces the
                // earlier here, so only the later card is compared with stored rows.
                dataAssetRealCardMap.put(dataAssetId, realCardId);
            }
        }
        if (!dataAssetIds.isEmpty()) {
            // Loads stored DATAASSET cards for the collected data assets; when none exist, the
            // method ends without reading bill numbers.
            QFilter srcBillIdFilter = new QFilter("srcbillid", "in", dataAssetIds);
            QFilter sourceFlagFilter = new QFilter("sourceflag", "=", SourceFlagEnum.DATAASSET.name());
            DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "id,srcbillid",
                    new QFilter[]{srcBillIdFilter, sourceFlagFilter});
            if (realCards.size() > 0){
                Map<Long, Long> existDataAssetRealCardMap = new HashMap<>(realCards.size());
                for (DynamicObject realCard : realCards) {
                    // When several stored cards point at one data asset, the last row read is kept
                    // for the comparison.
                    existDataAssetRealCardMap.put(realCard.getLong("srcbillid"), realCard.getLong("id"));
                }
                // Bill numbers are fetched only to name the data asset in the message; an id with
                // no row is formatted as "null".
                DynamicObjectCollection dataAssets = QueryServiceHelper.query("fa_dataasset_card",
                        Fa.comma("id", "billno"),
                        new QFilter[]{new QFilter("id", "in", dataAssetIds)});
                Map<Long, String> dataAssetMap = new HashMap<>(dataAssets.size());
                for (DynamicObject dataAsset : dataAssets) {
                    dataAssetMap.put(dataAsset.getLong("id"), dataAsset.getString("billno"));
                }
                for (Map.Entry<Long, Long> entry : dataAssetRealCardMap.entrySet()) {
                    Long dataAssetId = entry.getKey();
                    Long curRealCardId = entry.getValue();
                    Long existRealCardId = existDataAssetRealCardMap.get(dataAssetId);
                    // A stored card with the same id is this card being saved again, so it passes.
                    // For example, re-saving card 7 for data asset 3 passes, while card 8 for data
                    // asset 3 fails when card 7 is stored.
                    if (existRealCardId != null && !existRealCardId.equals(curRealCardId)) {
                        ExtendedDataEntity dataEntity = idToCard.get(curRealCardId);
                        int index = dataEntity.getDataEntityIndex();
                        List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                        String msg = String.format(ResManager.loadKDString("登记编号为“%s”的数据资产卡片已存在下游单据。%n","RealCardValidator_0",
                                "fi-fa-business", new Object[0]), dataAssetMap.get(dataAssetId));
                        errMsg.add(msg);
                    }
                }
            }
        }
    }

    /**
     * 使用资产卡片提交用到
     */
    public static Map<Integer, List<String>> validateForSubmit(ExtendedDataEntity[] dataEntities) {
        // Unlike save, submit always runs the start-date check, so the bd_period lookup, and its
        // exception when no period exists, happen on every submit.
        Map<Integer, List<String>> errorInfo = new HashMap<>(8);

        // 校验卡片启用日期与会计期间
        validateAccountDateAndPeriod(dataEntities, errorInfo);

        // 如果使用状态或者来源方式无值，或者无效则不能提交
        validateFieldValueExist(dataEntities, errorInfo);

        // 使用部门在当前资产组织下可用
        validateHeadUseDept(dataEntities, errorInfo);
        // 资产类别为明细类别——
        validateAssetCat(dataEntities, errorInfo);
        // 当前资产组织(或有效授权组织)为叶子节点
        validateAssetUnitIsLeaf(dataEntities, errorInfo);
        // 来源方式为叶子节点
        validateOriginMethodIsLeaf(dataEntities, errorInfo);
        // 使用状态是叶子节点
        validateUseStatusIsLeaf(dataEntities, errorInfo);

        // validateAccountDateAndPeriod and validateFieldValueExist create a list for every card
        // before they know whether it fails, so here an index can map to an empty list and still
        // mean the card passed.
        return errorInfo;
    }

    /**
     * 使用资产卡片反审核用到
     */
    public static Map<Integer, List<String>> validateForUnAudit(ExtendedDataEntity[] dataEntities) {
        // Only the source flag is checked for unaudit: SPLIT cards are rejected and all other
        // cards pass.
        Map<Integer, List<String>> errorInfo = new HashMap<>(4);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = (DynamicObject) dataEntity.getDataEntity();
            // 卡片来源方式为拆分，不允许反审核
            String sourceFlag = (String) realCard.getString("sourceflag");
            // The string comparison uses the enum constant name, which is also how sourceflag
            // values are compared everywhere else in this class.
            if (SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                int index = dataEntity.getDataEntityIndex();
                List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                errMsg.add(ResManager.loadKDString("卡片来源方式为拆分，不允许反审核。","RealCardValidator_1",
                        "fi-fa-business", new Object[0]));
            }
        }

        return errorInfo;
    }

    /**
     * 使用资产卡片删除用到，默认为手工删除
     */
    public static Map<Integer, List<String>> validateForDelete(ExtendedDataEntity[] dataEntities, OperateOption option) {
        // Each option variable is tested only for presence; its value is never read.
        Map<Integer, List<String>> errorInfo = new HashMap<>(4);

        // 调拨发起的删除不校验来源方式
        boolean deleteByDispatch = option.containsVariable("deleteByDispatch");
        // When the delete comes from a dispatch, the source flag rule is skipped, so cards flagged
        // DISPATCH, SPLIT or INVENTORYPROFIT can be removed on that path.
        if (!deleteByDispatch) {
            // 卡片来源方式为调拨，不允许手工删除。
            // 卡片来源方式为拆分，不允许手工删除。
            // 卡片来源方式为盘盈，不允许手工删除。
            validateSourceFlag4Delete(dataEntities, errorInfo);
        }

        // 生成了下游财务卡片，不允许手工删除
        boolean assetCardOperate = option.containsVariable("assetCardOperate");
        // A delete carrying assetCardOperate skips the downstream financial card check; the
        // depreciation split setup check below always runs.
        if (!assetCardOperate) {
            validateIsGenFinCard(dataEntities, errorInfo);
        }

        // 存在折旧分摊设置，不允许删除
        validateHasSplitSetUp(dataEntities, errorInfo);

        return errorInfo;
    }

    /**
     * Finds duplicate card numbers, first inside the batch and then against stored cards. Cards
     * with a null number, a null sourceflag or the DISPATCH flag are left out of both passes.
     */
    private static void validateNumberRepeat(ExtendedDataEntity[] dataEntities,
            Map<Integer, List<String>> errorInfo) {

        // 提交的卡片编号不为空 and 卡片本来源方式不为调拨，这种情况需要校验卡片编号是否重复

        Map<String, ExtendedDataEntity> checkDataMap = new HashMap<String, ExtendedDataEntity>(dataEntities.length,
                1.0F);
        // The set detects in-batch repeats. The map keeps the last card for each number, and
        // stored matches are reported against that card.
        Set<String> checkDataSet = new HashSet<String>(dataEntities.length, 1.0F);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject realCardObj = extendedDataEntity.getDataEntity();

            String fNumber = realCardObj.getString("number");
            if (null != fNumber
                    && (null != realCardObj.getString("sourceflag")
                            && !"DISPATCH".equals(realCardObj.getString("sourceflag")))) {
                checkDataMap.put(fNumber, extendedDataEntity);

                // The first card with a number is accepted and each later one is flagged. For
                // example, numbers A, B, A at indexes 0, 1, 2 give a message only at index 2.
                boolean addResult = checkDataSet.add(fNumber);
                if (!addResult) {
                    int index = extendedDataEntity.getDataEntityIndex();

                    List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                    errMsg.add(String.format(ResManager.loadKDString(
                            "本批数据中，存在重复的资产编码“%s”。", "RealCardValidator_2", "fi-fa-business",
                            new Object[0]), fNumber));
                }
            }
        }

        if (!checkDataSet.isEmpty()) {

            // Only current cards are compared: isbak false and bizstatus other than DELETE.
            QFilter qNumber = new QFilter("number", "in", checkDataSet);
            QFilter qIsBak = new QFilter("isbak", "=", Boolean.FALSE);
            // 排除已删除的卡片
            QFilter qIsClearAll = new QFilter("bizstatus", "!=", "DELETE");
            DynamicObjectCollection queryResult = QueryServiceHelper.query("fa_card_real",
                    Fa.comma("id", "number", "masterid"),
                    new QFilter[]{qNumber, qIsBak, qIsClearAll});

            for (DynamicObject queryCard : queryResult) {
                String number = queryCard.getString("number");
                ExtendedDataEntity extendedDataEntity = checkDataMap.get(number);
                // A stored number that has no batch card aborts the whole operation with an
                // exception, not a message for one card.
                if (null == extendedDataEntity) {

                    logger.info("extendedDataEntity checkDataMap:", checkDataMap.toString());

                    throw new KDBizException(String.format(
                            ResManager.loadKDString("系统中存在重复的资产编码“%s”。", "RealCardValidator_3",
                                    "fi-fa-business", new Object[0]),
                            number));
                }
                if (null == extendedDataEntity.getDataEntity()) {

                    logger.info("extendedDataEntity.getDataEntity() checkDataMap:",
                            checkDataMap.toString());

                    throw new KDBizException(String.format(
                            ResManager.loadKDString("系统中存在重复的资产编码“%s”。", "RealCardValidator_3",
                                    "fi-fa-business", new Object[0]),
                            number));
                }

                DynamicObject realCard = extendedDataEntity.getDataEntity();
                // A masterid of 0 means the card has no separate master, so its own id is used for
                // the comparison.
                Long id = realCard.getLong("masterid");
                if (id == 0L) {
                    id = realCard.getLong("id");
                }

                // A stored row with the same masterid belongs to this card and is not a duplicate.
                // For example, card 50 with masterid 0 passes against a stored row with masterid
                // 50 but fails against one with masterid 60.
                if (!id.equals(queryCard.get("masterid"))) {

                    // 系统中查询到编号相同的卡片，如果其masterid与当前卡片不相同，提示重复的资产编号已存在
                    String msgCaption = String.format(
                            ResManager.loadKDString("存在重复的资产编码“%s”。", "RealCardValidator_4",
                                    "fi-fa-business", new Object[0]),
                            number);
                    int index = extendedDataEntity.getDataEntityIndex();
                    List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                    errMsg.add(msgCaption);
                }
            }
        }
    }

    /**
     * Rejects deleting any card that a depreciation split setup row (fa_depresplitsetup) still
     * references. All batch ids go through a single query.
     */
    private static void validateHasSplitSetUp(ExtendedDataEntity[] dataEntities,
            Map<Integer, List<String>> errorInfo) {

        List<Long> realCardIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            long realCardId = realCard.getLong("id");
            realCardIds.add(realCardId);
        }
        Set<Long> hasSetUpIds = new HashSet<>();
        // Try-with-resources closes the DataSet once the referenced card ids have been copied into
        // the set.
        try (DataSet splitSetUp = QueryServiceHelper.queryDataSet(
                "RealCardValidator.validateHasDepreSplitSetUp", "fa_depresplitsetup", "realcard",
                new QFilter[]{new QFilter("realcard", "in", realCardIds)}, null)) {
            splitSetUp.forEach(v -> hasSetUpIds.add(v.getLong("realcard")));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            long realCardId = realCard.getLong("id");
            if (hasSetUpIds.contains(realCardId)) {
                int index = dataEntity.getDataEntityIndex();
                List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                errMsg.add(ResManager.loadKDString("存在折旧分摊设置，请先删除对应设置。","RealCardValidator_5",
                        "fi-fa-business", new Object[0]));
            }
        }
    }

    /**
     * Rejects deleting any card that a financial card (fa_card_fin) references in its realcard
     * field. Its query-then-mark pattern is the same as validateHasSplitSetUp.
     */
    private static void validateIsGenFinCard(ExtendedDataEntity[] dataEntities,
            Map<Integer, List<String>> errorInfo) {

        List<Long> realCardIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            long realCardId = realCard.getLong("id");
            realCardIds.add(realCardId);
        }
        Set<Long> genFinIds = new HashSet<>();
        try (DataSet finCards = QueryServiceHelper.queryDataSet(
                "RealCardValidator.validateIsGenFinCard", "fa_card_fin", "realcard",
                new QFilter[]{new QFilter("realcard", "in", realCardIds)}, null)) {
            // Only the realcard column is read, and the set removes repeats when several financial
            // cards point at one card.
            finCards.forEach(v -> genFinIds.add(v.getLong("realcard")));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            long realCardId = realCard.getLong("id");
            if (genFinIds.contains(realCardId)) {
                int index = dataEntity.getDataEntityIndex();
                List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                errMsg.add(ResManager.loadKDString("存在下游财务卡片，不允许手工删除。","RealCardValidator_6",
                        "fi-fa-business", new Object[0]));
            }
        }
    }

    /**
     * Rejects deleting cards whose source flag is dispatch, split or inventory profit. The rule
     * applies only when originmethod is filled in.
     */
    private static void validateSourceFlag4Delete(ExtendedDataEntity[] dataEntities,
            Map<Integer, List<String>> errorInfo) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = (DynamicObject) dataEntity.getDataEntity();
            DynamicObject originMethod = realCard.getDynamicObject("originmethod");
            if (originMethod != null) {
                int index = dataEntity.getDataEntityIndex();
                // The list is created before the flag is checked, so a card with any other flag is
                // left with an empty list.
                List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());

                String sourceFlag = (String) realCard.getString("sourceflag");
                // 调拨、拆分、盘盈
                if (SourceFlagEnum.DISPATCH.name().equals(sourceFlag)) {
                    errMsg.add(ResManager.loadKDString("卡片来源方式为调拨，不允许手工删除。","RealCardValidator_7",
                            "fi-fa-business", new Object[0]));
                } else if (SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                    errMsg.add(ResManager.loadKDString("卡片来源方式为拆分，不允许手工删除。","RealCardValidator_8",
                            "fi-fa-business", new Object[0]));
                } else if (SourceFlagEnum.INVENTORYPROFIT.name().equals(sourceFlag)) {
                    errMsg.add(ResManager.loadKDString("卡片来源方式为“盘盈”，不允许手工删除。","RealCardValidator_9",
                            "fi-fa-business", new Object[0]));
                }
            }
        }
    }

    /**
     * Requires the asset category to be a leaf. A card with no category passes here.
     */
    private static void validateAssetCat(ExtendedDataEntity[] dataEntities,
            Map<Integer, List<String>> errorInfo) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = (DynamicObject) dataEntity.getDataEntity();
            DynamicObject assetCat = realCard.getDynamicObject("assetcat");
            if (assetCat != null) {
                boolean isLeaf = assetCat.getBoolean("isleaf");
                if (!isLeaf) {
                    int index = dataEntity.getDataEntityIndex();
                    List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                    // The message names the category by its number so the user can find the
                    // non-leaf entry.
                    errMsg.add(String.format(
                            ResManager.loadKDString("资产类别“%s”为非明细类别，请录入明细资产类别。",
                                    "RealCardValidator_10", "fi-fa-business", new Object[0]),
                            assetCat.getString("number")));
                }
            }
        }
    }

    /**
     * Checks that the use department is allowed for the card's org and asset unit through
     * FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit. Cards with no use department are
     * skipped.
     */
    private static void validateHeadUseDept(ExtendedDataEntity[] dataEntities,
            Map<Integer, List<String>> errorInfo) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = (DynamicObject) dataEntity.getDataEntity();
            DynamicObject headUseDept = realCard.getDynamicObject("headusedept");
            if (headUseDept != null) {
                DynamicObject org = realCard.getDynamicObject("org");
                DynamicObject assetUnit = realCard.getDynamicObject("assetunit");
                long deptId = headUseDept.getLong("id");
                boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org,
                        assetUnit, deptId);
                if (!checkResult) {
                    int index = dataEntity.getDataEntityIndex();
                    List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                    errMsg.add(ResManager.loadKDString(
                            "使用部门当前资产组织不可用，请重新选择部门。", "RealCardValidator_11",
                            "fi-fa-business", new Object[0]));
                }
            }
        }
    }

    /**
     * Checks that each card's use status and origin method values exist as ids in fa_usestatus and
     * fa_changemode. One query per table covers the whole batch.
     */
    private static void validateFieldValueExist(ExtendedDataEntity[] dataEntities,
            Map<Integer, List<String>> errorInfo) {
        List<Long> cardUseStatusIds = new ArrayList<>(dataEntities.length);
        List<Long> cardOriginMethodIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            long useStatusId = realCard.getLong(Fa.id("usestatus"));
            cardUseStatusIds.add(useStatusId);

            long originMethodId = realCard.getLong(Fa.id("originmethod"));
            cardOriginMethodIds.add(originMethodId);
        }
        // Only ids that come back from the query count as valid, so an empty field and an id
        // missing from the table fail the same way.
        DynamicObjectCollection useStatus = QueryServiceHelper.query("fa_usestatus", "id",
                new QFilter("id", "in", cardUseStatusIds).toArray());
        Set<Long> useStatusIdSet = useStatus.stream().map(v -> v.getLong("id"))
                .collect(Collectors.toSet());
        DynamicObjectCollection changeMode = QueryServiceHelper.query("fa_changemode", "id",
                new QFilter("id", "in", cardOriginMethodIds).toArray());
        Set<Long> changeModeIdSet = changeMode.stream().map(v -> v.getLong("id"))
                .collect(Collectors.toSet());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            int index = dataEntity.getDataEntityIndex();
            // A list is created for every card, including cards that pass both checks.
            List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());

            DynamicObject realCard = dataEntity.getDataEntity();
            long useStatusId = realCard.getLong(Fa.id("usestatus"));
            // 使用状态在fa_usestatus中不存在时提示
            if (!useStatusIdSet.contains(useStatusId)) {
                errMsg.add(ResManager.loadKDString("“使用状态”值为空或不是相应基础资料的值，请重新录入。",
                        "RealCardValidator_12", "fi-fa-business", new Object[0]));
            }

            long originMethodId = realCard.getLong(Fa.id("originmethod"));
            // 来源方式在fa_changemode中不存在时提示
            if (!changeModeIdSet.contains(originMethodId)) {
                errMsg.add(ResManager.loadKDString("“来源方式”值为空或不是相应基础资料的值，请重新录入。",
                        "RealCardValidator_13", "fi-fa-business", new Object[0]));
            }
        }
    }

    /**
     * Checks each card's start date, realaccountdate, against the earliest accounting periods. The
     * minimum comes from the org's asset books when it has any, and otherwise from every period
     * type.
     */
    private static void validateAccountDateAndPeriod(ExtendedDataEntity[] dataEntities,
            Map<Integer, List<String>> errorInfo) {
        // 各期间类型最早开始日期集合
        Set<Date> minBeginDateSet = new HashSet<>(8);
        // 所有期间类型的最小时间集合, key为期间类型, value为会计期间的开始日期
        Map<Long, Date> minTypeDateMap = new HashMap<>(8);
        // Both collections are filled by one grouped query over bd_period. The set holds each
        // period type's earliest begin date, and the map holds the same dates keyed by period
        // type.
        getMinPeriodTypeDate(minBeginDateSet, minTypeDateMap);
        // With no period rows the whole batch fails by exception, before any card is examined.
        if (minBeginDateSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未找到期间数据，请先维护会计期间。",
                    "RealCardValidator_14", "fi-fa-business", new Object[0]));
        }
        // 实物所属组织 与 账簿的组织一致时， 该组织下所有账簿的最早期间, key为组织id, value为会计期间的开始日期
        Map<Long, Date> orgDateMap = getAssetBookPeriodTypeDate(dataEntities, minTypeDateMap);
        // Takes the earliest date across all period types. For example, types whose first periods
        // begin on day 10 and day 3 give day 3.
        Date minMaxDate = Collections.min(minBeginDateSet);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            int index = dataEntity.getDataEntityIndex();
            List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
            DynamicObject realCard = dataEntity.getDataEntity();
            Date realAccountDate = realCard.getDate("realaccountdate");
            // A missing start date is reported even for cards that would skip the period
            // comparison below.
            if (realAccountDate == null) {
                errMsg.add(ResManager.loadKDString("请填写“启用日期”。","RealCardValidator_15",
                        "fi-fa-business", new Object[0]));
            } else {
                boolean justRealCard = realCard.getBoolean("justrealcard");
                // 来源方式（调拨单/拆分单）时可以不用进行此校验
                String sourceFlag = realCard.getString("sourceflag");
                boolean initCard = realCard.getBoolean("initialcard");
                // Cards marked justrealcard or initialcard, and DISPATCH or SPLIT cards, keep
                // their start date without comparison.
                if (justRealCard || initCard || SourceFlagEnum.DISPATCH.name().equals(sourceFlag)
                        || SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                    continue;
                }
                // 当前卡片对应组织的最小开始时间
                long orgId = realCard.getLong(Fa.id("org"));
                // Orgs that have asset books are held to their book date. Orgs without books fall
                // back to the global minimum from bd_period.
                Date assetBookDate = orgDateMap.get(orgId);
                if (assetBookDate != null) {
                    // A positive result from the comparison means the book date is after the start
                    // date, and the card is rejected.
                    if (DateUtil.compareShortDate(assetBookDate, realAccountDate) > 0) {
                        errMsg.add(String.format(
                                ResManager.loadKDString("实物启用日期应晚于对应会计期间类型的最早时间“%s”。",
                                        "RealCardValidator_16", "fi-fa-business", new Object[0]),
                                assetBookDate));
                    }
                } else {
                    // 实物所属组织 和 账簿的组织不一致
                    if (minMaxDate == null) {
                        errMsg.add(String.format(
                                ResManager.loadKDString("实物启用日期找不到对应的会计期间“%s”。",
                                        "RealCardValidator_17", "fi-fa-business", new Object[0]),
                                realAccountDate));
                    } else if (DateUtil.compareShortDate(minMaxDate, realAccountDate) > 0) {
                        errMsg.add(String.format(
                                ResManager.loadKDString("实物启用日期不能小于所有会计期间类型的最小时间:%s。",
                                        "RealCardValidator_18", "fi-fa-business", new Object[0]),
                                minMaxDate));
                    }
                }
            }
        }
    }

    /**
     * Reads every bd_period row without a filter and groups by periodtype, so each output row
     * holds one type and its earliest begindate.
     */
    private static void getMinPeriodTypeDate(Set<Date> minBeginDateSet,
            Map<Long, Date> minTypeDateMap) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "fa.RealCardValidator.getMinPeriodTypeDateList", "bd_period", "begindate, periodtype",
                null, null)) {

            // The aggregate column keeps the name begindate, which is why the loop below reads it
            // under that name.
            DataSet minBeginDate = dataSet.groupBy(new String[]{"periodtype"}).min("begindate")
                    .finish();
            for (Row row : minBeginDate) {
                Date beginDate = row.getDate("begindate");
                minBeginDateSet.add(beginDate);
                minTypeDateMap.put(row.getLong("periodtype"), beginDate);
            }
        }
    }

    /**
     * For each org in the batch, maps every asset book to the earliest begin date of the book's
     * period type. The date kept for the org is the latest of those dates.
     */
    private static Map<Long, Date> getAssetBookPeriodTypeDate(ExtendedDataEntity[] dataEntities,
            Map<Long, Date> minTypeDateMap) {

        List<DynamicObject> realCardList = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        Set<Long> orgIds = realCardList.stream().map(v -> v.getLong(Fa.id("org")))
                .collect(Collectors.toSet());
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook",
                "periodtype,org", new QFilter[]{new QFilter("org", "in", orgIds)});

        // The map has one entry per org that owns at least one asset book. Orgs without books are
        // absent, and the caller treats that as the fallback case.
        Map<Long, Date> orgDateMap = new HashMap<>(assetBooks.size());
        for (DynamicObject book : assetBooks) {
            Long periodTypeId = book.getLong("periodtype");
            Long orgId = book.getLong("org");
            Date periodTypeDate = minTypeDateMap.get(periodTypeId);
            Date orgDate = orgDateMap.get(orgId);
            if (orgDate != null) {
                // A later date replaces the stored one. For example, an org whose books use types
                // beginning on day 3 and day 10 ends with day 10, so its cards must start no
                // earlier than every book's first period.
                if (DateUtil.compareShortDate(orgDate, periodTypeDate) < 0) {
                    orgDateMap.put(orgId, periodTypeDate);
                }
            } else {
                orgDateMap.put(orgId, periodTypeDate);
            }
        }
        return orgDateMap;
    }

    /**
     * Runs only when exactly one card is in the batch; larger batches skip this check. The asset
     * unit passes when FaPermissionUtils.getLeafOrgs returns it as a leaf.
     */
    private static void validateAssetUnitIsLeaf(ExtendedDataEntity[] dataEntities,
            Map<Integer, List<String>> errorInfo) {

        if (dataEntities.length == 1) {
            DynamicObject realCard = dataEntities[0].getDataEntity();

            long assetUnitId = realCard.getLong(Fa.id("assetunit"));
            // 当前资产组织(或有效授权组织)为叶子节点
            List<Long> assetUnitLeafList = FaPermissionUtils.getLeafOrgs(false,
                    Collections.singletonList(assetUnitId), "09");
            if (assetUnitLeafList.isEmpty()) {
                // The message goes under key 0, which is the only position in a one-card batch,
                // instead of reading the entity index.
                List<String> errMsg = errorInfo.computeIfAbsent(0, v -> new ArrayList<>());
                errMsg.add(ResManager.loadKDString("当前资产组织非末级节点，不能新增实物卡片。",
                        "RealCardValidator_19", "fi-fa-business", new Object[0]));
            }
        }
    }

    /**
     * Requires the origin method to be a leaf. A card with no origin method passes here, and
     * validateFieldValueExist handles that case on submit.
     */
    private static void validateOriginMethodIsLeaf(ExtendedDataEntity[] dataEntities,
            Map<Integer, List<String>> errorInfo) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = (DynamicObject) dataEntity.getDataEntity();
            DynamicObject originMethod = realCard.getDynamicObject("originmethod");
            if (originMethod != null) {
                boolean isleaf = originMethod.getBoolean("isleaf");
                if (!isleaf) {
                    int index = dataEntity.getDataEntityIndex();
                    List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                    errMsg.add(String.format(
                            ResManager.loadKDString("来源方式“%s”非叶子节点，请录入明细来源方式。",
                                    "RealCardValidator_20", "fi-fa-business", new Object[0]),
                            originMethod.getString("number")));
                }
            }
        }
    }

    /**
     * Requires the use status to be a leaf, in the same pattern as the origin method check. The
     * message quotes the status number.
     */
    private static void validateUseStatusIsLeaf(ExtendedDataEntity[] dataEntities,
            Map<Integer, List<String>> errorInfo) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = (DynamicObject) dataEntity.getDataEntity();
            DynamicObject useStatus = realCard.getDynamicObject("usestatus");
            if (useStatus != null) {
                boolean isleaf = useStatus.getBoolean("isleaf");
                if (!isleaf) {
                    int index = dataEntity.getDataEntityIndex();
                    List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                    errMsg.add(String.format(
                            ResManager.loadKDString("使用状态【%s】非叶子节点，请录入明细使用状态。",
                                    "RealCardValidator_21", "fi-fa-business", new Object[0]),
                            useStatus.getString("number")));
                }
            }
        }
    }

    /**
     * Stops six key fields from changing on a stored card that was imported and pushed down from a
     * lease contract or an initial lease contract. Fields compared: asset category, name, amount,
     * unit, supplier and storage place.
     */
    private static void validateUpdateImportFromLease(ExtendedDataEntity[] dataEntities,
            Map<Integer, List<String>> errorInfo) {

        Map<Long, ExtendedDataEntity> idToCard = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            // The containsProperty check keeps getBoolean from being called on cards whose type
            // has no isimport field.
            if (realCard.containsProperty("isimport") && realCard.getBoolean("isimport")) {
                // Only cards loaded from the database are compared. New cards have no stored
                // values to compare against.
                boolean fromDatabase = realCard.getDataEntityState().getFromDatabase();
                String sourceFlag = realCard.getString("sourceflag");
                boolean fromLease = SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)
                        || SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag);
                if (fromDatabase && fromLease) {
                    idToCard.put(realCard.getLong("id"), dataEntity);
                }
            }
        }

        if (!idToCard.isEmpty()) {
            Set<Long> realCardIds = idToCard.keySet();
            String queryField = String.join(",", "id", Fa.dot("assetcat", "id"), "assetname",
                    "assetamount", Fa.dot("unit", "id"), Fa.dot("supplier", "id"),
                    Fa.dot("storeplace", "id"));
            // Reads the stored values again, so the comparison uses what is persisted, not the
            // card's original snapshot.
            DynamicObjectCollection realCardByData = QueryServiceHelper.query("fa_card_real",
                    queryField, new QFilter[]{new QFilter("id", "in", realCardIds)});

            for (DynamicObject realCard4DB : realCardByData) {
                long realCardId = realCard4DB.getLong("id");
                // Each returned row maps back to a card, because the query was filtered by this
                // map's own keys.
                ExtendedDataEntity dataEntity = idToCard.get(realCardId);
                DynamicObject saveRealCard = dataEntity.getDataEntity();
                int index = dataEntity.getDataEntityIndex();
                List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());

                // 初始化租赁合同下推数据资产类别不可以修改
                if (realCard4DB.getLong(
                        Fa.dot("assetcat", "id")) != saveRealCard.getLong(Fa.dot("assetcat", "id"))) {
                    errMsg.add(ResManager.loadKDString(
                            "初始化租赁合同下推的初始化实物卡片和租赁合同下推的实物卡片中的资产类别不能修改。\r\n",
                            "RealCardValidator_22", "fi-fa-business", new Object[0]));
                }
                // 初始化租赁合同下推数据资产名称不可以修改
                if (!realCard4DB.getString("assetname")
                        .equals(saveRealCard.getString("assetname"))) {
                    errMsg.add(ResManager.loadKDString(
                            "初始化租赁合同下推的初始化实物卡片和租赁合同下推的实物卡片中的资产名称不能修改。\r\n",
                            "RealCardValidator_23", "fi-fa-business", new Object[0]));
                }
                // 初始化租赁合同下推数据资产数量不可以修改
                if (realCard4DB.getBigDecimal("assetamount")
                        .compareTo(saveRealCard.getBigDecimal("assetamount")) != 0) {
                    errMsg.add(ResManager.loadKDString(
                            "初始化租赁合同下推的初始化实物卡片和租赁合同下推的实物卡片中的资产数量不能修改。\r\n",
                            "RealCardValidator_24", "fi-fa-business", new Object[0]));
                }
                // 初始化租赁合同下推计量单位不可以修改
                if (realCard4DB.getLong(Fa.dot("unit", "id")) != saveRealCard
                        .getLong(Fa.dot("unit", "id"))) {
                    // String.format turns %n into the platform line separator; the other messages
                    // end with an explicit \r\n.
                    errMsg.add(String.format(ResManager.loadKDString(
                            "“初始化租赁合同”下推的“初始化实物卡片”和“租赁合同”下推的“实物卡片”中的计量单位不能修改。%n",
                            "RealCardValidator_25", "fi-fa-business", new Object[0])));
                }
                // 初始化租赁合同下推供应商不可以修改
                if (realCard4DB.getLong(Fa.dot("supplier", "id")) != saveRealCard
                        .getLong(Fa.dot("supplier", "id"))) {
                    errMsg.add(ResManager.loadKDString(
                            "初始化租赁合同下推的初始化实物卡片和租赁合同下推的实物卡片中的供应商不能修改。\r\n",
                            "RealCardValidator_26", "fi-fa-business", new Object[0]));
                }
                // 初始化租赁合同下推存放地点不可以修改
                if (realCard4DB.getLong(Fa.dot("storeplace", "id")) != saveRealCard
                        .getLong(Fa.dot("storeplace", "id"))) {
                    errMsg.add(ResManager.loadKDString(
                            "初始化租赁合同下推的初始化实物卡片和租赁合同下推的实物卡片中的存放地点不能修改。\r\n",
                            "RealCardValidator_27", "fi-fa-business", new Object[0]));
                }
            }
        }
    }

}
