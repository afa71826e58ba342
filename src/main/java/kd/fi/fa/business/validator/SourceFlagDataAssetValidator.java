/*
 * Rejects bills that reference any real asset card whose source flag is the data-asset value.
 * validate first collects, for each data entity, the card ids from an optional header field and
 * from a card field on each row of an entry collection. It then runs one query on fa_card_real for
 * all collected ids and adds one error to an entity for each matching card it references.
 */
package kd.fi.fa.business.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;

/**
 * @description 数据资产卡片不支持做该业务
 */
public class SourceFlagDataAssetValidator extends AbstractValidator {

    private final String entryName;
    /**
     * Header card field name; when isEmpty reports it empty, only the entry rows are checked.
     */
    private final String realCard;
    private final String entryRealCard;

    public SourceFlagDataAssetValidator(String entryName, String realCard, String realCardFieldName) {
        this.entryName = entryName;
        this.realCard = realCard;
        entryRealCard = realCardFieldName;
    }

    @Override
    public void validate() {
        List<Long> realCardIdList = new ArrayList<>(16);
        Map<ExtendedDataEntity, List<Long>> entityMap = new HashMap<>(this.dataEntities.length);
        // 第一次遍历，获取分录中所有的卡片，或者单据头真实卡片
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDataEntity().getDynamicObjectCollection(entryName);
            List<Long> realCardIds = new ArrayList<>(16);
            // 业务单据单头真实卡片
            if (!StringUtils.isEmpty(realCard)) {
                // If a header card field is configured but unset, only the entry cards are checked.
                if (dataEntity.getDataEntity().getDynamicObject(realCard) != null) {
                    // The header card contributes its id, while entry cards below contribute
                    // masterid; both are matched against fa_card_real ids in the same query.
                    realCardIds.add(dataEntity.getDataEntity().getDynamicObject(realCard).getLong("id"));
                }
            }
            // 获取单据明分录真实卡片
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // 分录真实卡片不为空
                if (null != dynamicObject.getDynamicObject(entryRealCard)) {
                    realCardIds.add(dynamicObject.getDynamicObject(entryRealCard).getLong("masterid"));
                }
            }
            // Ids stay grouped per entity so errors land on the right bill, while the flat list
            // feeds the single query; duplicates are kept, so a card on two rows gives that bill
            // two identical errors.
            entityMap.put(dataEntity, realCardIds);
            realCardIdList.addAll(realCardIds);
        }
        // With no cards on any bill, no query runs and nothing is reported.
        if (!CollectionUtils.isEmpty(realCardIdList)) {
            QFilter idFilter = new QFilter("id", "in", realCardIdList);
            // Only listed cards whose sourceflag equals the DATAASSET enum name come back, so
            // every returned row is a violation.
            QFilter sourceFlagFilter = new QFilter("sourceflag", "=", SourceFlagEnum.DATAASSET.name());
            String selector = "id,number";
            // 查询所有数据卡片
            DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selector, new QFilter[]{idFilter, sourceFlagFilter});
            if (realCards != null && realCards.size() > 0) {
                Map<Long, String> realCardMap = new HashMap<>(realCards.size());
                for (DynamicObject dynamicObject : realCards) {
                    // The id goes through its string form so the key is a Long that matches the
                    // Long values in entityMap.
                    realCardMap.put(Long.parseLong(dynamicObject.get("id").toString()), dynamicObject.getString("number"));
                }
                entityMap.forEach((k, v) -> {
                    for (Long realCardId : v) {
                        // For example, if bill X lists cards 5 and 7 and only 7 came back, X gets
                        // one error naming card 7's number.
                        if (realCardMap.containsKey(realCardId)) {
                            // 数据资产卡片无法做相应业务
                            this.addErrorMessage(k,
                                    String.format(ResManager.loadKDString("资产编码[%s]建卡方式为【数据卡片】，不支持做该业务。", "SourceFlagDataAssetValidator_0", "fi-fa-business", new Object[0]), realCardMap.get(realCardId)));
                        }
                    }
                });
            }
        }

    }
}
