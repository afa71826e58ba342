package kd.fi.fa.business.dao.impl;

import kd.fi.fa.business.constants.FaRealCard;

/**
 * Reuses the real-card data access, bound to the real card's base data entity.
 */
public class FaBaseRealCardDaoOrmImpl extends FaRealCardDaoOrmImpl {
    public FaBaseRealCardDaoOrmImpl() {
        super(FaRealCard.BASEDATA_ENTITYNAME);
    }
}
