package kd.fi.fa.business.cardgenerate.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.utils.AssetPolicyUtil;

/**
 * Builds unsaved financial cards (fa_card_fin) from real cards, one per real card and asset book
 * of the real card's org. Subclasses fill in the amounts.
 */
public abstract class AbstractFinCardGenerate {

    /**
     * The unsaved financial cards of the real cards, one per real card and asset book of its org.
     */
    public List<DynamicObject> generate(List<DynamicObject> realCards) {
        Set<Object> orgIds = realCards.stream().map(v -> v.getDynamicObject("org").getPkValue()).collect(Collectors.toSet());
        DynamicObject[] books = BusinessDataServiceHelper.load("fa_assetbook", "id,org,depreuse,curperiod,depresystem,basecurrency",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        Map<Object, DynamicObject[]> orgAssetbooksMap = Arrays.stream(books).collect(Collectors.groupingBy(
                v -> v.getDynamicObject("org").getPkValue(), Collectors.collectingAndThen(Collectors.toList(), v -> v.toArray(new DynamicObject[0]))));
        MainEntityType finCardType = EntityMetadataCache.getDataEntityType("fa_card_fin");
        DynamicObjectType billHeadType = ((EntryProp) finCardType.getProperty("billhead_lk")).getDynamicCollectionItemPropertyType();
        Long realCardTableId = EntityMetadataCache.loadTableDefine("fa_card_real", "fa_card_real").getTableId();
        return generate(realCards, orgAssetbooksMap, finCardType, billHeadType, realCardTableId, new HashMap<>());
    }

    /**
     * @param dynamicInventory   the real cards
     * @param orgAssetbooksMap   org id to its asset books, loaded with curperiod, depresystem and
     *                           basecurrency
     * @param finCardAndrealCard filled with each new financial card and its real card
     */
    protected abstract List<DynamicObject> generate(List<DynamicObject> dynamicInventory, Map<Object, DynamicObject[]> orgAssetbooksMap, MainEntityType finCardType, DynamicObjectType billHeadType, Long realCardTableId, Map<Object, Object> finCardAndrealCard);

    protected List<DynamicObject> getFinCardDynamicObject(List<DynamicObject> dynamicInventory, Map<Object, DynamicObject[]> orgAssetbooksMap, MainEntityType finCardType, DynamicObjectType billHeadType, Long realCardTableId, Map<Object, Object> finCardAndrealCard) {
        List<DynamicObject> finCards = new ArrayList<>();
        for (DynamicObject realCard : dynamicInventory) {
            DynamicObject org = realCard.getDynamicObject("org");
            DynamicObject[] assetBooks = orgAssetbooksMap.get(org.getPkValue());
            if (assetBooks == null) {
                continue;
            }
            for (DynamicObject assetBook : assetBooks) {
                DynamicObject finCard = new DynamicObject(finCardType);
                finCard.set("realcard", realCard);
                finCard.set("realcardmasterid", realCard.get("masterid"));
                finCard.set("billno", realCard.getString("billno"));
                finCard.set("number", realCard.getString("number"));
                finCard.set("assetcat", realCard.getDynamicObject("assetcat"));
                finCard.set("org", org);
                finCard.set("assetbook", assetBook);
                finCard.set("depreuse", assetBook.get("depreuse"));
                finCard.set("currency", assetBook.get("basecurrency"));
                finCard.set("basecurrency", assetBook.get("basecurrency"));
                // A book without a current period leaves bizperiod empty (id 0).
                finCard.set("period", assetBook.get("curperiod"));
                finCard.set("bizperiod", assetBook.get("curperiod"));
                finCard.set("endperiod", 99999999999L);
                // Link row to the real card, as FaCardBotpUtil.repairBotp writes it.
                DynamicObject billHead = new DynamicObject(billHeadType);
                billHead.set("seq", 1);
                billHead.set("billhead_lk_stableid", realCardTableId);
                billHead.set("billhead_lk_sbillid", realCard.getPkValue());
                billHead.set("billhead_lk_sid", realCard.getPkValue());
                finCard.getDynamicObjectCollection("billhead_lk").add(billHead);
                finCardAndrealCard.put(finCard, realCard);
                finCards.add(finCard);
            }
        }
        return finCards;
    }

    /**
     * Sets the value in the property's type, e.g. a long into a decimal field.
     */
    protected void setValToCard(DynamicObject finCard, String field, Object value) {
        new DynamicObjectWrapper(finCard).setValue(field, value);
    }

    /**
     * The asset policy entry of the depreciation system for the category, or null when there is
     * none.
     */
    protected DynamicObject getAssetPolicyEntryByBook(long depreSystemId, DynamicObject assetCat) {
        try {
            return AssetPolicyUtil.getByDepreSystemAndCat(depreSystemId, assetCat.getPkValue());
        } catch (KDBizException e) {
            return null;
        }
    }
}
