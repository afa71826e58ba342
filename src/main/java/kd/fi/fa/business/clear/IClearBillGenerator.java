package kd.fi.fa.business.clear;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.clear.data.ClearBillData;

/**
 * Generates a clear bill ("fa_clearbill") from a source bill: from data already converted, from the
 * key and entity name of the source bill, or from the loaded source bill.
 */
public interface IClearBillGenerator {

    void generate(ClearBillData data);

    void generate(Object billID, String entityName);

    void generate(DynamicObject bill);
}
