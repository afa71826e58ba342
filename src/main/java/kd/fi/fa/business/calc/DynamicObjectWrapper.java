package kd.fi.fa.business.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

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
     * A decimal field written as text (result.toString()) or as a long is stored as a BigDecimal,
     * so that it reads back as one.
     */
    @Override
    public void setValue(String key, Object value) {
        if ((value instanceof String || value instanceof Number)
                && dynamicObject.getDynamicObjectType().getProperty(key).getPropertyType() == BigDecimal.class) {
            value = new BigDecimal(value.toString());
        }
        dynamicObject.set(key, value);
    }

    @Override
    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }
}
