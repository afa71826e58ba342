package kd.fi.fa.business.calc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A data package read and written by field key, the input of the static calculators FinCardCalc
 * and LeaseContractCal.
 */
public interface IObjWrapper {

    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObject getDynamicObject();
}
