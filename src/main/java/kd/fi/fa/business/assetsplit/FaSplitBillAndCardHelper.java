/*
 * Converts between a fixed asset split bill and card objects, in both directions. Going from bill
 * to cards, sub-entries that share an "index" are grouped, and each group becomes one real card
 * plus one finance card per row; the result can also be merged into an asset card. Going from
 * cards to bill, the card values are written into the sub-entries of one index. Field mapping uses
 * two mapping helpers loaded in the constructor from schemes SR01 and SF01, and card header fields
 * that are neither mapped nor blacklisted travel as Base64 maps in realjson_tag/finjson_tag. The
 * enable-field methods merge the enabled change items with fixed whitelists and the manual-code
 * and quantity-split switches.
 */
package kd.fi.fa.business.assetsplit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.billmapping.BillFieldMappingConvertHelper;
import kd.fi.fa.business.card.FaCardDTO;
import kd.fi.fa.business.utils.BillFieldMappingBlackListUtils;
import kd.fi.fa.business.utils.FaCardInitFieldUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * <p>
 * 拆分单与资产卡片转换工具类
 */
public class FaSplitBillAndCardHelper {

    /** 拆分单转实物卡片映射方案编码SR01 */
    private static final String REALCARD_MAPPING_NUMBER = "SR01";
    /** 拆分单转财务卡片映射方案编码SF01 */
    private static final String FINCARD_MAPPING_NUMBER = "SF01";
    /** 实物卡片用于保存与业务无关的其他信息 */
    private static final String REAL_JSON = "realjson_tag";
    /** 财务卡片用于保存与业务无关的其他信息 */
    private static final String FIN_JSON = "finjson_tag";
    /** 财务卡片字段在分录中存在前缀 */
    private static final String PREFIX_FIN = "fin_";


    /**
     * Built by the constructor from scheme SR01. In this class, convert(card, entry, true, ...)
     * writes a real card into a sub-entry, and convert(entry, card, false, ...) reads it back.
     */
    private BillFieldMappingConvertHelper realConfigHelper;
    /**
     * Built by the constructor from scheme SF01. It is used in the same two directions for finance
     * cards, and it also supplies the entity type for new finance cards.
     */
    private BillFieldMappingConvertHelper finConfigHelper;

    /** key=实物卡片实体, value=字段集合
           key=财务卡片实体, value=字段集合
     */
    private Map<String, List<String>> realFinCardFieldMap;

    /**
     * Logs the pre-split finance map before the mapping error is thrown, the missing pre-split
     * entries, and absent change-item configuration.
     */
    private static final Log log = LogFactory.getLog(FaSplitBillAndCardHelper.class);

    /**
     * Each new instance does the cache/database lookups for both mapping schemes and reads the
     * metadata of both card entities. The shown methods never reassign the resulting fields, so
     * one instance can serve several conversions.
     */
    public FaSplitBillAndCardHelper() {
        this.realConfigHelper = getConfigHelper(REALCARD_MAPPING_NUMBER);
        this.finConfigHelper = getConfigHelper(FINCARD_MAPPING_NUMBER);
        // The map is keyed by the entity names "fa_card_real" and "fa_card_fin". It holds only
        // header-level property names, whose parent is the MainEntityType, so entry collections
        // are excluded.
        this.realFinCardFieldMap = initRealFinCardFields();
    }

    /**
     * 机器维护可启用字段-拆分单
     */
    private static final String[] ENABLE_WHITELIST_SPLIT = new String[]{"aft_assetamount", "aft_originalval", "aft_accumdepre",
            "aft_decval", "aft_preresidualval", "aft_incometax", "aft_picturefield", "aft_originmethod"};

    /**
     * 机器维护可启用字段-实物
     */
    private static final String[] ENABLE_WHITELIST_REALCARD = new String[]{"assetamount", "isfacility", "facility_entry",
            "picturefield", "originmethod"};

    /**
     * 机器维护可启用字段-财务
     */
    private static final String[] ENABLE_WHITELIST_FINCARD = new String[]{"originalval", "accumdepre", "decval", "preresidualval",
            "incometax", "workloadunit"};

    /**
     * 启用字段中无需生成凭证字段-实物
     */
    private static final String[] NEEDLESS_VOUCHER_WHITELIST_REALCARD = new String[]{"assetamount", "isfacility", "picturefield"};

    /**
     * 启用字段中无需生成凭证字段-财务
     */
    private static final String[] NEEDLESS_VOUCHER_WHITELIST_FINCARD = new String[]{"originalval", "accumdepre", "decval", "preresidualval",
            "incometax", "originalamount", "networth", "netamount", "addupyeardepre", "workloadunit", "depredamount",
            "depremethod"};

    /**
     * 启用单据编号 拆分单相关字段
     */
    private static final Collection<String> MANUAL_CODE_FIELDS_SPLIT = Arrays.asList("aft_cardbillno","aft_cardnumber","aft_barcode");
    /**
     * 拆分方式 拆分单相关字段
     */
    private static final Collection<String> QUANTITY_SPLIT_TYPE_FIELDS_SPLIT = Arrays.asList("aft_assetcat","aft_unit");

    /**
     * 启用单据编号 卡片相关字段
     */
    private static final Collection<String> MANUAL_CODE_FIELDS_CARD = Arrays.asList("billno","number","barcode");
    /**
     * 拆分方式 卡片相关字段
     */
    private static final Collection<String> QUANTITY_SPLIT_TYPE_FIELDS_CARD = Arrays.asList("assetcat","unit");


    /**
     * 拆分单转资产卡片
     * @param splitBill
     */
    public Map<Integer, DynamicObject> splitBillConvert2AssetCardMap(DynamicObject splitBill){
       // Sub-entries flagged issourcecard are skipped by the single-argument getTargetEntries. The
       // map therefore holds only the post-split cards, keyed by sub-entry index.
       Map<Integer, FaCardDTO> convertMap = splitBillConvert2CardDTOMap(splitBill);
        // The capacity comes from the converted map's size, so no rehash is expected while
        // filling.
        Map<Integer, DynamicObject> results = new HashMap<>(FaUtils.getInitialCapacity43(convertMap.size()));

        for (Map.Entry<Integer, FaCardDTO> convert : convertMap.entrySet()) {
            FaCardDTO faCardDTO = convert.getValue();
            // The asset card takes the real card's header values. The id is then set again from
            // the real card's primary key value, which may still be 0 when the sub-entries had no
            // real card yet.
            DynamicObject assetCard = realCard2AssetCard(faCardDTO.getRealCard());
            assetCard.set("id", faCardDTO.getRealCard().getPkValue());
            // Each finance card of the group becomes one finentry row of the asset card.
            setFinCards2AssetCard(assetCard, faCardDTO.getFinCardList());
            results.put(convert.getKey(), assetCard);
        }
        return results;
    }

    /**
     * 拆分单转财务卡片、实物卡片
     * key=index, value=FaCardDTO-独立实物卡片、对应财务卡片集合
     * @param splitBill
     * @return
     */
    private Map<Integer, FaCardDTO> splitBillConvert2CardDTOMap(DynamicObject splitBill){
        // Each group is one post-split card. It holds the sub-entries with that index across all
        // pre-split entries, one per pre-split finance card.
        Map<Integer, List<DynamicObject>> entryGroupMap = getTargetEntries(splitBill);
        Map<Integer, FaCardDTO> results = new HashMap<>(entryGroupMap.size());

        // The pre-split real card and finance cards are loaded once, before the loop. They are
        // shared as templates by every group, and entryConvert2Cards clones them rather than
        // editing them.
        DynamicObject befRealDy = getBefRealDy(splitBill);
        Map<Long, DynamicObject> befFinDyMap = getBefFinDy(splitBill);

        for (Map.Entry<Integer, List<DynamicObject>> item : entryGroupMap.entrySet()) {
            List<DynamicObject> realFinCardObjList = item.getValue();
            // isautocarry decides whether new cards start as clones of the pre-split cards with
            // their init fields restored, or as empty objects.
            boolean isAutoCarry = splitBill.getBoolean("isautocarry");
            // isSourceCard is passed as false, so the card ids are taken from the rows'
            // aft_realcard/aft_fincard ids. Those ids are 0 when the rows are not linked to cards
            // yet.
            FaCardDTO faCardDTO = entryConvert2Cards(realFinCardObjList, befRealDy, befFinDyMap, isAutoCarry, false);
            DynamicObject realCard = faCardDTO.getRealCard();
            // 源单据设置为拆分单
            realCard.set("srcbillid", splitBill.getPkValue());
            // The card's source is set to the split bill itself, by entity name, primary key and
            // bill number.
            realCard.set("srcbillentityname", "fa_assetsplitbill");
            realCard.set("srcbillnumber", splitBill.getString("billno"));
            results.put(item.getKey(), faCardDTO);
        }
        return results;
    }

    /**
     * 拆分单转实物+财务
     * @param splitBill
     * @return
     * map:key=index, value=FaCardDTO-独立实物卡片、对应财务卡片集合
     */
    public Map<Integer, FaCardDTO> splitBillConvert2RealFinCardMap(DynamicObject splitBill, List<Integer> indexList){
        // A null or empty indexList selects every index. Unlike the single-argument lookup, this
        // overload keeps source-card rows.
        Map<Integer, List<DynamicObject>> entryGroupMap = getTargetEntries(splitBill, indexList);
        boolean isAutoCarry = splitBill.getBoolean("isautocarry");
        DynamicObject befRealDy = getBefRealDy(splitBill);
        Map<Long, DynamicObject> befFinDyMap = getBefFinDy(splitBill);
        Map<Integer, FaCardDTO> results = new HashMap<>(entryGroupMap.size());
        // One id is reserved per group, and i advances on every iteration so each group owns its
        // own slot. Example with three groups where the second already has a card: the first gets
        // ids[0], ids[1] stays unused, and the third gets ids[2].
        long[] realCardIds =  DB.genLongIds("t_fa_card_real", entryGroupMap.size());
        int i =0;
        for (Map.Entry<Integer, List<DynamicObject>> item : entryGroupMap.entrySet()) {
            Integer index = item.getKey();
            List<DynamicObject> realFinCardObjList = item.getValue();
            // Whether the group is the kept pre-split card is read from its first row only.
            boolean isSourceCard = realFinCardObjList.get(0).getBoolean("issourcecard");
            FaCardDTO faCardDTO = entryConvert2Cards(realFinCardObjList, befRealDy, befFinDyMap, isAutoCarry, isSourceCard);
            Long realCardId = realCardIds[i];
            // A zero id means the rows carried no aft_realcard. The generated id is set on the
            // card and written back to every row of the group, so each row points at the card
            // about to be created.
            if(faCardDTO.getRealCard().getLong("id")==0){
                faCardDTO.getRealCard().set("id", realCardId);
                realFinCardObjList.stream().forEach(t->t.set(Fa.id("aft_realcard"), realCardId));
            }
            results.put(index, faCardDTO);
            i++;
        }
        return results;
    }

    /**
     * 资产卡片转换成拆分单拆分明细
     * @param assetCard 源资产卡片
     * @param splitBill 拆分单
     * @param index 目标
     */
    public void cardConvert2SplitBill(DynamicObject assetCard, DynamicObject splitBill, int index){
        // The asset card is split apart first. Its header fields become a real card, and its
        // finentry rows become finance cards with the "fin_" prefix removed from field names.
        List<String> realFields = realFinCardFieldMap.get("fa_card_real");
        List<String> finFields = realFinCardFieldMap.get("fa_card_fin");
        DynamicObject realCard = assetCard2RealCard(assetCard, realFields);
        List<DynamicObject> finCards = assetCard2FinCard(assetCard, finFields);
        cardConvert2SplitBill(realCard, finCards, splitBill, index);
    }

    /**
     * 卡片转换成拆分单拆分明细
     * 与cardConvert2SplitBill(DynamicObject assetCard, DynamicObject splitBill, int index)之间仅源数据类型的差异
     * @param cardDTO 源卡片
     * @param splitBill 拆分单
     * @param index 目标
     */
    public void cardConvert2SplitBill(FaCardDTO cardDTO, DynamicObject splitBill, int index){
        // The DTO already holds the real and finance cards, so they are passed on unchanged.
        DynamicObject realCard = cardDTO.getRealCard();
        List<DynamicObject> finCards = cardDTO.getFinCardList();
        cardConvert2SplitBill(realCard, finCards, splitBill, index);
    }

    /**
     * 为分录字段赋值-实物卡片
     * @param curRow 分录
     * @param realCard 实物卡片
     * @param finCard 财务卡片
     */
    public void cardConvert2SubEntity(DynamicObject curRow, DynamicObject realCard,DynamicObject finCard, boolean isForceConvert, Map<String, Set<String>> unNeededFieldMap){
        // Each entity gets its own excluded-field set from unNeededFieldMap, keyed by entity name.
        // A missing key passes null.
        realConfigHelper.convert(realCard, curRow, true, isForceConvert, unNeededFieldMap.get("fa_card_real"));
        finConfigHelper.convert(finCard, curRow, true, isForceConvert, unNeededFieldMap.get("fa_card_fin"));
    }

    /**
     * 从可变更项目拿到卡片需要生成凭证的变更字段
     */
    public Map<String, Set<String>> getNeedGenVoucherFields4Card(){
        // The result is keyed by card entity name. Only enabled change items for header fields are
        // queried, and an item counts only when isgenvoucher is set. Example: an enabled finance
        // item "originalval" with isgenvoucher true is still dropped, because it is on the finance
        // no-voucher list.
        Map<String, Set<String>> voucherFieldsMap = new HashMap<>(2);
        Set<String> realVoucherFields = new HashSet<>(16);
        Set<String> finVoucherFields = new HashSet<>(16);
        voucherFieldsMap.put("fa_card_real", realVoucherFields);
        voucherFieldsMap.put("fa_card_fin", finVoucherFields);
        Collection<DynamicObject> realChangeItems = queryChangeItems4Entity("fa_card_real");
        Collection<DynamicObject> finChangeItems = queryChangeItems4Entity("fa_card_fin");
        // 启用凭证生成的字段中剔除无需生成凭证的白名单
        realChangeItems.stream().forEach(t->{
            String field = t.getString("number");
            if(t.getBoolean("isgenvoucher") && !Arrays.asList(NEEDLESS_VOUCHER_WHITELIST_REALCARD).contains(field)){
                realVoucherFields.add(field);
            }
        });
        finChangeItems.stream().forEach(t->{
            String field = t.getString("number");
            if(t.getBoolean("isgenvoucher") && !Arrays.asList(NEEDLESS_VOUCHER_WHITELIST_FINCARD).contains(field)){
                finVoucherFields.add(field);
            }
        });
        return voucherFieldsMap;
    }

    /**
     * 从可变更项目拿到分录各个字段的启用情况
     */
    public Set<String> getEnableFields4Split(){
        // Defaults to manual code off and quantity split on.
        return getEnableFields4Split(false);
    }

    /**
     * 从可变更项目拿到分录各个字段的启用情况
     * @param isOpenManualCode 是否启用手工编码
     */
    public Set<String> getEnableFields4Split(boolean isOpenManualCode){
        // Keeps quantity split on, which removes aft_assetcat and aft_unit from the result.
        return getEnableFields4Split(isOpenManualCode,true);
    }

    /**
     * 从可变更项目拿到分录各个字段的启用情况
     * @param isOpenManualCode 是否启用手工编码
     * @param isQuantitySplit 是否数量拆分
     */
    public Set<String> getEnableFields4Split(boolean isOpenManualCode,boolean isQuantitySplit){
        // The split whitelist overlaps neither the manual-code fields nor the quantity-split
        // fields. Its fields are therefore always in the result.
        Set<String> enableFields = new HashSet<>(16);
        enableFields.addAll(Arrays.asList(ENABLE_WHITELIST_SPLIT));
        Collection<DynamicObject> realChangeItems = queryChangeItems4Entity("fa_card_real");
        Collection<DynamicObject> finChangeItems = queryChangeItems4Entity("fa_card_fin");
        // 启用的卡片字段对应到分录字段
        Map<String, String> real2SplitColsMap = realConfigHelper.getColsMap(true, false);
        Map<String, String> fin2SplitColsMap = finConfigHelper.getColsMap(true, false);
        realChangeItems.stream().forEach(t->{
            String field = t.getString("number");
            String splitField = real2SplitColsMap.get(field);
            if(StringUtils.isNotEmpty(splitField)){
                enableFields.add(splitField);
            }
        });
        finChangeItems.stream().forEach(t->{
            String field = t.getString("number");
            String splitField = fin2SplitColsMap.get(field);
            if(StringUtils.isNotEmpty(splitField)){
                enableFields.add(splitField);
            }
        });
        // The switches run after the change items, so they override them. Example: if a change
        // item maps to aft_cardnumber but manual code is off, aft_cardnumber is removed again.
        if(isOpenManualCode){
            enableFields.addAll(MANUAL_CODE_FIELDS_SPLIT);
        }else{
            enableFields.removeAll(MANUAL_CODE_FIELDS_SPLIT);
        }
        // Quantity split removes aft_assetcat and aft_unit even when change items enabled them.
        // Any other split type forces both on.
        if(isQuantitySplit){
            enableFields.removeAll(QUANTITY_SPLIT_TYPE_FIELDS_SPLIT);
        }else {
            enableFields.addAll(QUANTITY_SPLIT_TYPE_FIELDS_SPLIT);
        }
        return enableFields;
    }

    /**
     * 从可变更项目拿到实物卡片、财务卡片各个字段的启用情况
     */
    public Map<String, Set<String>> getEnableFields4Card(){
        // Defaults to manual code off and quantity split on.
        return getEnableFields4Card(false);
    }

    /**
     * 从可变更项目拿到实物卡片、财务卡片各个字段的启用情况
     * @param isOpenManualCode 是否启用手工编码
     */
    public Map<String, Set<String>> getEnableFields4Card(boolean isOpenManualCode){
        // Keeps quantity split on, which removes assetcat and unit from the real-card set.
        return getEnableFields4Card(isOpenManualCode, true);
    }

    /**
     * 从可变更项目拿到实物卡片、财务卡片各个字段的启用情况
     * @param isOpenManualCode 是否启用手工编码
     * @param isQuantitySplit 是否数量拆分
     */
    public Map<String, Set<String>> getEnableFields4Card(boolean isOpenManualCode, boolean isQuantitySplit){
        // Both sets start from every enabled change item of their entity, whether or not it
        // generates a voucher, and the fixed card whitelists are then added.
        Map<String, Set<String>> enableFieldsMap = new HashMap<>(2);
        Set<String> realEnableFields = new HashSet<>(16);
        Set<String> finEnableFields = new HashSet<>(16);
        enableFieldsMap.put("fa_card_real", realEnableFields);
        enableFieldsMap.put("fa_card_fin", finEnableFields);
        Collection<DynamicObject> realChangeItems = queryChangeItems4Entity("fa_card_real");
        Collection<DynamicObject> finChangeItems = queryChangeItems4Entity("fa_card_fin");
        realChangeItems.stream().forEach(t->{
            realEnableFields.add(t.getString("number"));
        });
        finChangeItems.stream().forEach(t->{
            finEnableFields.add(t.getString("number"));
        });
        // 加入拆分需要的白名单字段
        realEnableFields.addAll(Arrays.stream(ENABLE_WHITELIST_REALCARD).collect(Collectors.toSet()));
        finEnableFields.addAll(Arrays.stream(ENABLE_WHITELIST_FINCARD).collect(Collectors.toSet()));
        // The manual-code and quantity-split adjustments touch only the real-card set. The finance
        // set is left as change items plus whitelist.
        if(isOpenManualCode){
            enableFieldsMap.get("fa_card_real").addAll(MANUAL_CODE_FIELDS_CARD);
        }else {
            enableFieldsMap.get("fa_card_real").removeAll(MANUAL_CODE_FIELDS_CARD);
        }
        if(isQuantitySplit){
           enableFieldsMap.get("fa_card_real").removeAll(QUANTITY_SPLIT_TYPE_FIELDS_CARD);
        }else {
            enableFieldsMap.get("fa_card_real").addAll(QUANTITY_SPLIT_TYPE_FIELDS_CARD);
        }
        return enableFieldsMap;
    }


    /**
     * 转换成拆分单拆分明细
     * @param realCard 源实物卡片
     * @param finCards 源财务卡片
     * @param splitBill 拆分单
     * @param index 目标，与分录下子分录的index映射
     */
    private void cardConvert2SplitBill(DynamicObject realCard, List<DynamicObject> finCards, DynamicObject splitBill, int index){
        // The unmapped-field lists are rebuilt on every call from the card header fields, the
        // target fields of both mappings and the blacklists.
        List<String> realFields = realFinCardFieldMap.get("fa_card_real");
        List<String> finFields = realFinCardFieldMap.get("fa_card_fin");
        List<String> realConfigFields = realConfigHelper.getConfigFields4Target();
        List<String> finConfigFields = finConfigHelper.getConfigFields4Target();
        Set<String> blacklist4Real = BillFieldMappingBlackListUtils.getBlacklist("fa_card_real");
        Set<String> blacklist4Fin = BillFieldMappingBlackListUtils.getBlacklist("fa_card_fin");
        // 找出卡片标准字段中，映射方案没有映射的字段
        List<String> unConfigFields4Real = realFields.stream().filter(t->!realConfigFields.contains(t) && !blacklist4Real.contains(t)).collect(Collectors.toList());
        // facility_entry is not a header field, so it is added explicitly to be carried in the
        // real JSON. Because of this addition the list is never empty, so the real-card JSON is
        // always built.
        unConfigFields4Real.add("facility_entry");
        List<String> unConfigFields4Fin = new ArrayList<>(8);
        finFields.stream().forEach(t->{
            // Every "fin_" substring is stripped before the name is checked against the finance
            // mapping and the blacklist. The stripped name is also the key used in the finance
            // JSON.
            String field1 = t.replace(PREFIX_FIN, "");
            if(!finConfigFields.contains(field1) && !blacklist4Fin.contains(field1)){
                unConfigFields4Fin.add(field1);
            }
        });

        // 未映射字段的值序列化后存入子分录
        String unConfigMapStr4Real = null;
        // The real-card JSON is built once, because the same real card goes into every matching
        // sub-entry. getFieldVal reduces base-data values to their primary keys before
        // serialization.
        if(CollectionUtils.isNotEmpty(unConfigFields4Real)){
            Map<String, Object> unConfigMap4Real = new HashMap<>(unConfigFields4Real.size());
            for (String field :unConfigFields4Real){
                unConfigMap4Real.put(field, getFieldVal(realCard, field));
            }
            unConfigMapStr4Real = SerializationUtils.serializeToBase64(unConfigMap4Real);
        }

        // Each pre-split entry stands for one pre-split finance card. Its sub-entry with the given
        // index is that finance card's row within the target post-split card.
        DynamicObjectCollection befSplitEntries = splitBill.getDynamicObjectCollection("assetsplitentry");
        DynamicObjectCollection aftSplitEntries = null;
        DynamicObject aftSplitEntry = null;
        // 逐条获取对应的财务数据写入
        for (DynamicObject befSplitEntry : befSplitEntries) {
            aftSplitEntries = befSplitEntry.getDynamicObjectCollection("subassetsplitentry");
            // The row is picked by the index field, not by its position in the collection.
            aftSplitEntry = aftSplitEntries.stream().filter(t -> t.getInt("index") == index).findFirst().orElse(null);
            Long depreuseId = aftSplitEntry.getLong(Fa.dot("aft_depreuse", "id"));
            // The finance card is matched to the row by depreciation use id. Rows whose use has no
            // finance card are left untouched, including their JSON fields.
            DynamicObject finCard = finCards.stream().filter(t -> {
                Long cardDepreuseId = t.getLong(Fa.dot("depreuse", "id"));
                return depreuseId.equals(cardDepreuseId);
            }).findFirst().orElse(null);
            if(finCard != null){
                // The same real card is written into every matched row, so the real fields repeat
                // across the rows of one index.
                realConfigHelper.convert(realCard, aftSplitEntry, true, true, null);
                finConfigHelper.convert(finCard, aftSplitEntry, true, true, null);
                String unConfigMapStr4Fin = null;
                Map<String, Object> unConfigMap4Fin = null;
                // Without unmapped finance fields, the row's finjson_tag is set to null. Any value
                // it held before is cleared.
                if(CollectionUtils.isNotEmpty(unConfigFields4Fin)){
                    unConfigMap4Fin = new HashMap<>(unConfigFields4Fin.size());
                    for (String field :unConfigFields4Fin){
                        unConfigMap4Fin.put(field, getFieldVal(finCard, field));
                    }
                    unConfigMapStr4Fin = SerializationUtils.serializeToBase64(unConfigMap4Fin);
                }
                aftSplitEntry.set(FIN_JSON, unConfigMapStr4Fin);
                aftSplitEntry.set(REAL_JSON, unConfigMapStr4Real);
            }
        }
    }


    /**
     * 找出在指定集合中的拆分单分录
     *
     * @param splitBill
     * @param indexList 子分录索引集合，为空则获取所有分录
     * @return key=index, value=分录行
     */
    private Map<Integer, List<DynamicObject>> getTargetEntries(DynamicObject splitBill, List<Integer> indexList) {
        // Rows are grouped in the order they are met: pre-split entries first, then sub-entries.
        // Example: indexList [2] with three pre-split entries gives one group, 2, with up to three
        // rows.
        Map<Integer, List<DynamicObject>> entryGroupMap = new HashMap<>(16);

        //分录
        DynamicObjectCollection befSplitEntries = splitBill.getDynamicObjectCollection("assetsplitentry");
        //子分录
        DynamicObjectCollection aftSplitEntries;
        for (DynamicObject befSplitEntry : befSplitEntries) {
            aftSplitEntries = befSplitEntry.getDynamicObjectCollection("subassetsplitentry");
            aftSplitEntries.stream().forEach(t -> {
                Integer index = t.getInt("index");
                if (CollectionUtils.isEmpty(indexList) || indexList.contains(index)) {
                    List<DynamicObject> entryValList = entryGroupMap.get(index);
                    if (entryValList == null) {
                        entryValList = new ArrayList<>(4);
                        entryGroupMap.put(index, entryValList);
                    }
                    entryValList.add(t);
                }
            });
        }
        return entryGroupMap;
    }

    /**
     * 特殊字段处理，基础资料字段转id
     * @param obj
     * @param field
     * @return
     */
    private Object getFieldVal(DynamicObject obj, String field){
        // Base-data references are reduced to their primary key so the Base64 map holds plain
        // values. Any other value is returned as read.
        Object fieldObj = obj.get(field);
        if(fieldObj instanceof  DynamicObject){
            return ((DynamicObject)fieldObj).getPkValue();
        }else {
            return obj.get(field);
        }
    }

    /**
     * 找出同实物卡片的拆分单拆分明细
     *
     * @param splitBill
     * @return key=index, value=分录行
     */
    private Map<Integer, List<DynamicObject>> getTargetEntries(DynamicObject splitBill) {
        // The result is keyed by sub-entry index, the same grouping as the two-argument overload
        // with every index selected, except that source-card rows are skipped.
        Map<Integer, List<DynamicObject>> entryGroupMap = new HashMap<>(16);
        //分录
        DynamicObjectCollection befSplitEntries = splitBill.getDynamicObjectCollection("assetsplitentry");
        //子分录
        DynamicObjectCollection aftSplitEntries;
        for (DynamicObject befSplitEntry : befSplitEntries) {
            aftSplitEntries = befSplitEntry.getDynamicObjectCollection("subassetsplitentry");
            aftSplitEntries.forEach(t -> {
                Integer index = t.getInt("index");
                if (!t.getBoolean("issourcecard")) {
                    // 跳过拆分前卡片
                    List<DynamicObject> entryValList = entryGroupMap.computeIfAbsent(index, k -> new ArrayList<>(4));
                    entryValList.add(t);
                }
            });
        }
        return entryGroupMap;
    }

    /**
     * 将分录上对应实物、财务卡片的字段解析解析成一张实物卡片和多张财务卡片
     *
     * @param realFinCardObjList
     * @return
     */
    private FaCardDTO entryConvert2Cards(List<DynamicObject> realFinCardObjList, DynamicObject befRealDy,
                                         Map<Long, DynamicObject> befFinDyMap, boolean isAutoCarry, boolean isSourceCard) {

        // All real-card data is read from the first row of the group, and one finance card is
        // built per row. The real card's base is chosen in order: the linked aft_realcard reloaded
        // from cache; a clone of the pre-split card when it is the source card; an auto-carry
        // clone with init fields restored; otherwise an empty fa_card_real object.
        List<DynamicObject> finCards = new ArrayList<>(realFinCardObjList.size());

        DynamicObject entryContainRealObj = realFinCardObjList.get(0);
        DynamicObject aftRealObj = entryContainRealObj.getDynamicObject("aft_realcard");
        DynamicObject realCard;
        if(aftRealObj!=null){
            // 取最新的实物卡片数据
            realCard =  BusinessDataServiceHelper.loadSingleFromCache(aftRealObj.getPkValue(), "fa_card_real");
        }else {
            if(isSourceCard){
                realCard =  (DynamicObject) new CloneUtils(true, false).clone(befRealDy);
            }else {
                if(isAutoCarry){
                    realCard = (DynamicObject) new CloneUtils(true, true).clone(befRealDy);
                    FaCardInitFieldUtil.restoreInitFields(realCard);
                }else {
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_card_real");
                    realCard = new DynamicObject(dataEntityType);
                }
            }
        }
        // Row values are mapped onto whichever base was chosen, so the row always wins for mapped
        // fields.
        realConfigHelper.convert(entryContainRealObj, realCard, false, true, null);
        realCard.set("mergedcard", true);
        // Cards other than the source card take justrealcard and usedate from the pre-split card.
        // Their id and masterid come from the row's aft_realcard id, which is 0 for unlinked rows.
        // createtime is cleared.
        if (!isSourceCard){
            realCard.set("justrealcard", befRealDy.getBoolean("justrealcard"));
            realCard.set("usedate", befRealDy.getDate("usedate"));
            realCard.set("id", entryContainRealObj.getLong(Fa.id("aft_realcard")));
            realCard.set("masterid", entryContainRealObj.getLong(Fa.id("aft_realcard")));
            realCard.set("initialcard", Boolean.FALSE);
            realCard.set("createtime", null);
        }

        // The stored unmapped values are applied after the mapping, so a stored key overwrites any
        // value the mapping wrote. Keys that are not properties of the card are skipped.
        String realJsonStr = entryContainRealObj.getString(REAL_JSON);
        Map<String, Object> realExtMap;
        if (StringUtils.isNotEmpty(realJsonStr)) {
            realExtMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(realJsonStr);
            for(Map.Entry<String, Object> entry :realExtMap.entrySet()){
                if(realCard.containsProperty(entry.getKey())){
                    realCard.set(entry.getKey(), entry.getValue()) ;
                }
            }
        }

        // The status is reset to BillStatus.A for every result, including cards reloaded from
        // cache.
        realCard.set("billstatus", BillStatus.A);
        for (DynamicObject realFinEntry : realFinCardObjList) {
            DynamicObject aftFinObj = realFinEntry.getDynamicObject("aft_fincard");
            DynamicObject finCard;
            if(aftFinObj!=null){
                // 取最新的财务卡片数据
                finCard = BusinessDataServiceHelper.loadSingleFromCache(aftFinObj.getPkValue(), "fa_card_fin");
            }else {
                // Without a linked finance card, the pre-split finance card with the same
                // depreciation use is the template. If there is none, both values are logged and a
                // business exception stops the conversion.
                Long depreUseId = realFinEntry.getLong(Fa.dot("aft_depreuse", "id"));
                DynamicObject befFinCard = befFinDyMap.get(depreUseId);
                if (befFinCard == null) {
                    log.info("入参befFinDyMap的值：" + befFinDyMap.toString());
                    log.info("拆分后分录折旧用途id：" + depreUseId);
                    throw new KDBizException(ResManager.loadKDString("映射转换数据错误，请检查数据是否正确。", "FaSplitBillAndCardHelper_0", "fi-fa-business", new Object[0]));
                }
                // The source card gets a plain clone of its pre-split finance card. None of the
                // resets in the other branch are applied to it.
                if(isSourceCard){
                    finCard =  (DynamicObject) new CloneUtils(true, false).clone(befFinCard);
                }else {
                    if(isAutoCarry){
                        finCard =  (DynamicObject) new CloneUtils(true, true).clone(befFinCard);
                        FaCardInitFieldUtil.restoreInitFields(finCard);
                    }else {
                        finCard = new DynamicObject(finConfigHelper.getTargetEntityType());
                        finCard.set("finaccountdate", befFinCard.get("finaccountdate"));
                    }

                    // The new finance card is linked to the real card through the row's
                    // aft_realcard id. billno, number and assetcat are copied from the real card
                    // after its mapping, so the two cards agree.
                    finCard.set("id", realFinEntry.getLong(Fa.id("aft_fincard")));
                    finCard.set(Fa.id("realcard"), realFinEntry.getLong(Fa.id("aft_realcard")));
                    finCard.set("realcardmasterid", realFinEntry.getLong(Fa.id("aft_realcard")));
                    finCard.set("billno", realCard.getString("billno"));
                    finCard.set("number", realCard.getString("number"));
                    finCard.set("assetcat", realCard.getDynamicObject("assetcat"));
                    finCard.set("org", befFinCard.getDynamicObject("org"));
                    DynamicObject assetBook = befFinCard.getDynamicObject("assetbook");
                    finCard.set("assetbook", assetBook);
                    finCard.set("period", befFinCard.getDynamicObject("period"));
                    // The business period is set to the asset book's current period, read from the
                    // pre-split card's book.
                    DynamicObject assetBookCurPeriod = assetBook.getDynamicObject("curperiod");
                    finCard.set("bizperiod", assetBookCurPeriod);
                    finCard.set("endperiod", 99999999999L);
                    finCard.set("monthdepre", BigDecimal.ZERO);
                    finCard.set("hasvoucher", true);
                    // 拆分后财务卡片的已提折旧不包含本期追加折旧额
                    BigDecimal depredAmount = befFinCard.getBigDecimal("depredamount");
                    BigDecimal addiDepreAmount = befFinCard.getBigDecimal("addidepreamount");
                    BigDecimal curDepredAmount = depredAmount;
                    DynamicObject finCardBizPeriod = befFinCard.getDynamicObject("bizperiod");
                    // Example: pre-split depredamount 1000 and addidepreamount 50. If the
                    // pre-split business period is the book's current period, the new card gets
                    // 950; otherwise it gets 1000. In both cases addidepreamount starts at zero.
                    if (finCardBizPeriod != null && finCardBizPeriod.getLong("id") == assetBookCurPeriod.getLong("id")){
                        // 业务期间为账簿当前期间时扣除追加折旧额
                        curDepredAmount = curDepredAmount.subtract(addiDepreAmount);
                    }
                    finCard.set("depredamount", curDepredAmount);
                    finCard.set("addidepreamount", BigDecimal.ZERO);

                    finCard.set("isneeddepre", "1");
                    finCard.set("createtime", null);
                }
            }
            // Link rows are cleared for every card except the source card, including cards
            // reloaded from cache.
            if(!isSourceCard){
                finCard.getDynamicObjectCollection("billhead_lk").clear();
            }

            // Mapped row values overwrite the finance base, and the stored unmapped values are
            // applied afterwards.
            finConfigHelper.convert(realFinEntry, finCard, false, true, null);

            String finJsonStr = realFinEntry.getString(FIN_JSON);
            Map<String, Object> finExtMap;
            if (StringUtils.isNotEmpty(finJsonStr)) {
                finExtMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(finJsonStr);
                for(Map.Entry<String, Object> entry :finExtMap.entrySet()){
                    if(finCard.containsProperty(entry.getKey())){
                        finCard.set(entry.getKey(), entry.getValue()) ;
                    }
                }
            }
            finCard.set("billstatus", BillStatus.A);
            finCards.add(finCard);
        }
        // The DTO is built with no asset card, and it records whether this group was the source
        // card.
        FaCardDTO result = new FaCardDTO(realCard, null, finCards);
        result.setSourceCard(isSourceCard);
        return result;
    }

    /**
     * 财务卡片写入资产卡片的财务分录
     */
    private void setFinCards2AssetCard(DynamicObject assetCard, List<DynamicObject> sourceFinCards){
        //财务分录对象
        DynamicObjectCollection finCardObjs = assetCard.getDynamicObjectCollection("finentry");
        // Each finance card is attached through a new finentry row's fincard field, in list order.
        sourceFinCards.stream().forEach(t->{
            DynamicObject finObj = finCardObjs.addNew();
            finObj.set("fincard", t);
        });
    }

    /**
     * 实物卡片转换成资产卡片
     */
    public DynamicObject realCard2AssetCard(DynamicObject realCard){

        // Only header-level properties are copied, matched by name from the real card.
        // facility_entry is the only entry set explicitly.
        MainEntityType assetCardEntityType = EntityMetadataCache.getDataEntityType("fa_asset_card");
        DynamicObject assetCard = new DynamicObject(assetCardEntityType);
        final Map<String, IDataEntityProperty> assetCardPropertyMap = assetCardEntityType.getAllFields();
        IDataEntityType parent = null;
        for(IDataEntityProperty pro :assetCardPropertyMap.values()){
            String proName = pro.getName();
            parent = pro.getParent();
            if(parent instanceof  MainEntityType){
                assetCard.set(proName, realCard.get(proName));
            }
        }
        assetCard.set("facility_entry", realCard.get("facility_entry"));
        assetCard.set("id", realCard.getLong("id"));
        return assetCard;
    }

    /**
     * 资产卡片实物字段转换成实物卡片
     */
    private DynamicObject assetCard2RealCard(DynamicObject assetCard, List<String> realCardFields){
        // Only the listed real-card header fields are copied, by the same name, into a new real
        // card.
        MainEntityType realEntityType = EntityMetadataCache.getDataEntityType("fa_card_real");
        DynamicObject realCard = new DynamicObject(realEntityType);
        realCardFields.stream().forEach(t-> realCard.set(t, assetCard.get(t)));
        return realCard;
    }

    /**
     * 资产卡片的财务分录转换成财务卡片
     */
    private List<DynamicObject> assetCard2FinCard(DynamicObject assetCard, List<String> finCardFields){
        // Each finentry row becomes a new finance card. A field read as "fin_x" from the row is
        // written as "x" on the card.
        DynamicObjectCollection finCardEntries = assetCard.getDynamicObjectCollection("finentry");
        List<DynamicObject> finCardList = new ArrayList<>(finCardEntries.size());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_card_fin");
        for (DynamicObject finCardEntry :finCardEntries){
            DynamicObject finCard = new DynamicObject(dataEntityType);
            finCardFields.stream().forEach(t->{
                finCard.set(t.replace(PREFIX_FIN, ""), finCardEntry.get(t));
            });
            finCardList.add(finCard);
        }
        return finCardList;
    }

    /**
     * 初始化实物卡片、财务卡片概要所有的字段
     * @return
     * key=实物，value=实物卡片概要包含的字段
     * key=财务，value=财务卡片概要包含的字段
     */
    private Map<String, List<String>> initRealFinCardFields(){
        // A property counts as a header field when its parent is the MainEntityType. Fields of
        // entries and sub-entries are therefore left out of both lists.
        Map<String, List<String>> fieldsMap = new HashMap<>(2);
        List<String> realCardFields = new ArrayList<>(16);
        List<String> finCardFields = new ArrayList<>(16);
        MainEntityType realEntityType = EntityMetadataCache.getDataEntityType("fa_card_real");
        MainEntityType finEntityType = EntityMetadataCache.getDataEntityType("fa_card_fin");
        // 实物概要
        Map<String, IDataEntityProperty> realPropertyMap = realEntityType.getAllFields();
        // 财务概要
        Map<String, IDataEntityProperty> finPropertyMap = finEntityType.getAllFields();
        IDataEntityType parent = null;
        for(IDataEntityProperty pro :realPropertyMap.values()){
            String proName = pro.getName();
            parent = pro.getParent();
            if(parent instanceof  MainEntityType){
                realCardFields.add(proName);
            }
        }
        for(IDataEntityProperty pro :finPropertyMap.values()){
            String proName = pro.getName();
            parent = pro.getParent();
            if(parent instanceof  MainEntityType){
                finCardFields.add(proName);
            }
        }
        fieldsMap.put("fa_card_real", realCardFields);
        fieldsMap.put("fa_card_fin", finCardFields);
        return fieldsMap;
    }


    /**
     * 获取拆分前的实物卡片
     * @param splitBill
     * @return
     */
    private DynamicObject getBefRealDy(DynamicObject splitBill){
        // The pre-split real card is the one referenced by split_realcard on the bill head, read
        // from cache.
        Long realCardId = splitBill.getLong(Fa.dot("split_realcard","id"));
        DynamicObject realCardDy = BusinessDataServiceHelper.loadSingleFromCache(realCardId, "fa_card_real");
        return realCardDy;
    }

    /**
     * 拆分单拆分前的财务卡片
     * @param splitBill
     * @return
     *  key=折旧用途id, value=财务卡片
     */
    private Map<Long, DynamicObject> getBefFinDy(DynamicObject splitBill){
        // An empty entry collection yields an empty map. Any row that then needs a pre-split
        // finance card makes entryConvert2Cards throw.
        DynamicObjectCollection befEntries = splitBill.getDynamicObjectCollection("assetsplitentry");
        if(CollectionUtils.isEmpty(befEntries)){
            log.info("拆分前分录数据为空");
            return new HashMap<>();
        }
        Map<Long, DynamicObject> befFinDyMap = new HashMap<>(befEntries.size());
        Set<Long> finCardIds = new HashSet<>(befEntries.size());

        // The set removes duplicate finance card ids before the batch load.
        befEntries.stream().forEach(t->finCardIds.add(t.getLong(Fa.dot("bef_fincard","id"))));
        log.info("拆分前分录财务卡片id集合：" + finCardIds.toString());
        DynamicObject[] finCardObjs = BusinessDataServiceHelper.load(finCardIds.toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin"));

        // The map is keyed by depreciation use id. If two loaded cards share a use, the later one
        // in load order replaces the earlier one.
        Arrays.stream(finCardObjs).forEach(t-> befFinDyMap.put(t.getLong(Fa.dot("depreuse","id")), t));
        return befFinDyMap;
    }


    /**
     * Only the two card entities are accepted, and any other name yields an empty list. The items
     * returned are enabled change items whose topic is the entity and whose number is one of its
     * header fields.
     */
    private Collection<DynamicObject> queryChangeItems4Entity(String entity){
        if(!("fa_card_real".equals(entity)
                || "fa_card_fin".equals(entity))){
            log.info("只支持实物、财务查询可变更项目！");
            return Collections.EMPTY_LIST;
        }
        List<String> entityHeadFields = new ArrayList<>(16);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        Map<String, IDataEntityProperty> propertyMap = entityType.getAllFields();
        for(IDataEntityProperty pro :propertyMap.values()){
            String proName = pro.getName();
            IDataEntityType parent = pro.getParent();
            if(parent instanceof  MainEntityType){
                entityHeadFields.add(proName);
            }
        }
        String selectFields = Fa.comma("topic", "number", "isgenvoucher");
        QFilter[] filters = new QFilter[]{new QFilter("topic", "=", entity), new QFilter("number", "in", entityHeadFields),
                new QFilter("enable", "=", Boolean.TRUE)};
        // Only the values of the cached result map are returned. An empty result is logged but
        // still returned.
        Collection<DynamicObject> items = BusinessDataServiceHelper.loadFromCache("fa_change_item", selectFields, filters).values();
        if (CollectionUtils.isEmpty(items)) {
            log.info("topic[{}]在可变更项目中无配置数据！", entity);
        }
        return items;
    }


    /**
     * 获取映射方案配置
     * @param number SR01拆分--实物 SF01拆分--财务
     * @return
     */
    public static BillFieldMappingConvertHelper getConfigHelper(String number){
        // Loads the mapping scheme with the given number, and only if it is enabled. Static, so it
        // can be called without building the whole helper.
        DynamicObject realCardConfig = BusinessDataServiceHelper.loadSingleFromCache("fa_billfieldmapping", new QFilter[]{new QFilter("number", "=", number), new QFilter("isenable", "=", Boolean.TRUE)});
        return new BillFieldMappingConvertHelper(realCardConfig);
    }

    /**
     * Returns the same instance that this helper's conversions use.
     */
    public BillFieldMappingConvertHelper getRealConfigHelper() {
        return realConfigHelper;
    }

    /**
     * Returns the same instance that this helper's conversions use.
     */
    public BillFieldMappingConvertHelper getFinConfigHelper() {
        return finConfigHelper;
    }

}
