package kd.fi.fa.business.calc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.utils.FaChangeBillUtil;

/**
 * IObjWrapper over one DynamicObject.
 */
public class DynamicObjectWrapper implements IObjWrapper {

    private final DynamicObject dynamicObject;

    public DynamicObjectWrapper(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    @Override
    public Object getValue(String key) {
        return dynamicObject.get(key);
    }

    /**
     * Text and numbers are stored in the property's own type, so an amount written as
     * result.toString() or as a long reads back as a BigDecimal.
     */
    @Override
    public void setValue(String key, Object value) {
        if (value instanceof String || value instanceof Number) {
            value = FaChangeBillUtil.parseValue(dynamicObject.getDynamicObjectType(), key, value.toString());
        }
        dynamicObject.set(key, value);
    }

    @Override
    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }
}
