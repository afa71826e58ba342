package kd.fi.fa.business.clear.convertor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.clear.data.ClearBillData;

/**
 * Converts one loaded source bill into the data a clear bill is built from.
 */
public interface IClearBillConvertor {

    ClearBillData convert(DynamicObject bill);
}
