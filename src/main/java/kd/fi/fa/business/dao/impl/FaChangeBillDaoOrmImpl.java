package kd.fi.fa.business.dao.impl;

import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.dao.IFaChangeBillDao;

/**
 * Data access for the asset change bill entity.
 */
public class FaChangeBillDaoOrmImpl extends FaBillDaoOrmImpl implements IFaChangeBillDao {
    public FaChangeBillDaoOrmImpl() {
        super(FaChangeBill.ENTITYNAME);
    }
}
