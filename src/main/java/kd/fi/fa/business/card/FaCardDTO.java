/*
 * Carries one asset's real card, main asset card and financial card list between callers. When no
 * real card is given but a main card is, the constructor builds a real card by copying, by name,
 * each top-level field of the fa_card_real entity type from the main card, and then copies the
 * facility_entry collection.
 */
package kd.fi.fa.business.card;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 卡片数据传输对象
 */
public class FaCardDTO implements Serializable {
    private DynamicObject realCard;
    /**
     * Stays false until setSourceCard is called; the constructor never sets it.
     */
    private boolean isSourceCard;
    private DynamicObject assetCardMain;
    private List<DynamicObject> finCardList;

    public FaCardDTO(DynamicObject realCard, DynamicObject assetCardMain, List<DynamicObject> finCardList) {
        this.realCard = realCard;
        this.assetCardMain = assetCardMain;
        this.finCardList = finCardList;
        if (realCard == null && assetCardMain != null) {
            convert2Real(assetCardMain);
        }
    }

    private void convert2Real(DynamicObject assetCardMain) {
        // 实物卡片设值
        MainEntityType realEntityType = EntityMetadataCache.getDataEntityType("fa_card_real");
        realCard = new DynamicObject(realEntityType);
        MainEntityType assetCardEntityType = EntityMetadataCache.getDataEntityType("fa_card_real");
        Map<String, IDataEntityProperty> assetCardPropertyMap = assetCardEntityType.getAllFields();
        IDataEntityType parent = null;
        for (IDataEntityProperty pro : assetCardPropertyMap.values()) {
            String proName = pro.getName();
            parent = pro.getParent();
            // Only properties that belong directly to the main entity type are copied; entry-level
            // properties are skipped, and facility_entry is set separately below.
            if (parent instanceof MainEntityType) {
                realCard.set(proName, assetCardMain.get(proName));
            }
        }
        realCard.set("facility_entry", assetCardMain.get("facility_entry"));
    }

    public DynamicObject getRealCard() {
        return realCard;
    }

    public DynamicObject getAssetCardMain() {
        return assetCardMain;
    }

    public List<DynamicObject> getFinCardList() {
        return finCardList;
    }

    public boolean isSourceCard() {
        return isSourceCard;
    }

    public void setSourceCard(boolean sourceCard) {
        isSourceCard = sourceCard;
    }
}
