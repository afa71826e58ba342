package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.constants.FaClearSourceEnum;

/**
 * Data access for the clear bill.
 */
public class FaClearBillDaoOrmImpl extends FaBillDaoOrmImpl {
    public FaClearBillDaoOrmImpl() {
        super("fa_clearbill");
    }

    /**
     * The clear bill generated from the given dispatch bill, or null.
     */
    public DynamicObject queryOneByDispatch(Object dispatchPK) {
        return queryOne(new QFilter[]{new QFilter("srcbill", "=", dispatchPK),
                new QFilter("clearsource", "=", FaClearSourceEnum.DISPATCH.name())});
    }
}
