package kd.fi.fa.business.cardgenerate;

import java.util.Arrays;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;

/**
 * Card generation for bills that create cards.
 */
public class CardGenerateHelper {

    /**
     * Creates and saves one real card of the receiving asset unit per dispatch entry, copied from
     * the dispatched card, with the entry's receiving dept, cost center, place and use status.
     * The cards are new (status A) and point back to the bill (srcbillentityname, srcbillid, srcbillnumber,
     * sourceentryid), which is how the unaudit and its check find them. Returns the new cards' ids.
     */
    public static Object[] generateRealCard(DynamicObject dispatchInBill) {
        DynamicObjectCollection entries = dispatchInBill.getDynamicObjectCollection("dispatchentry");
        long[] ids = DBServiceHelper.genLongIds("t_fa_card_real", entries.size());
        DynamicObject[] realCards = new DynamicObject[entries.size()];
        for (int i = 0; i < realCards.length; i++) {
            DynamicObject entry = entries.get(i);
            DynamicObject srcCard = BusinessDataServiceHelper.loadSingle(entry.getDynamicObject("realcard").getPkValue(), "fa_card_real");
            DynamicObject realCard = (DynamicObject) new CloneUtils(true, true).clone(srcCard);
            realCard.set("id", ids[i]);
            realCard.set("org", dispatchInBill.get("inorg"));
            realCard.set("assetunit", dispatchInBill.get("inassetunit"));
            realCard.set("headusedept", entry.get("inusedept"));
            realCard.set("costcentrer", entry.get("incostcentrer"));
            realCard.set("storeplace", entry.get("instoreplace"));
            realCard.set("usestatus", entry.get("inusestatus"));
            realCard.set("srcbillentityname", "fa_dispatch_in");
            realCard.set("srcbillid", dispatchInBill.getPkValue());
            realCard.set("srcbillnumber", dispatchInBill.getString("billno"));
            realCard.set("sourceentryid", entry.getPkValue());
            realCard.set("sourceflag", SourceFlagEnum.DISPATCH.name());
            // The dispatched card itself is moved to DISPATCH; the new card is ready for use.
            realCard.set("bizstatus", BizStatusEnum.READY.name());
            realCard.set("billstatus", BillStatus.A.name());
            realCards[i] = realCard;
        }
        SaveServiceHelper.save(realCards);
        return Arrays.stream(ids).boxed().toArray();
    }
}
