package kd.fi.fa.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.fa.business.model.CompFieldsValuesPo;

/**
 * The compfieldsv text of bill entries: a JSON snapshot of card values taken when the bill is
 * made, compared with the card again on audit and unaudit.
 */
public class CompFieldsValuesUtils {

    /**
     * Style S1: the fin card's originalval, decval and preresidualval.
     */
    public static String genCompfieldsvStyleS1(DynamicObject finCard) {
        CompFieldsValuesPo po = new CompFieldsValuesPo();
        po.setStyle("S1");
        po.setOriginalval(finCard.getBigDecimal("originalval"));
        po.setDecval(finCard.getBigDecimal("decval"));
        po.setPreresidualval(finCard.getBigDecimal("preresidualval"));
        return JSON.toJSONString(po);
    }

    /**
     * The snapshot held by the text, or null when the text is empty or no snapshot.
     */
    public static CompFieldsValuesPo convert(String compfieldsv) {
        if (StringUtils.isBlank(compfieldsv)) {
            return null;
        }
        try {
            return JSON.parseObject(compfieldsv, CompFieldsValuesPo.class);
        } catch (JSONException e) {
            return null;
        }
    }
}
