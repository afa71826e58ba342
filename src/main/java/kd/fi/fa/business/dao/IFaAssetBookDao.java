package kd.fi.fa.business.dao;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.business.constants.PCSubStatusEnum;

/**
 * Data access for asset books: main and all books of an org, the book's current period, currency,
 * depreciation policy, and its period-close status.
 */
public interface IFaAssetBookDao extends IFaBillDao {

    boolean isExistDepredMainBook(Object orgPK);

    DynamicObject queryMainBookByOrg(Object orgPK);

    DynamicObject[] queryAllBookByOrg(Object orgPK);

    DynamicObject queryMainBookByRealCard(Object realCardPK);

    DynamicObject queryCurrentPeriodByBook(Object bookPK);

    DynamicObject queryCurrencyByBook(Object bookPK);

    Long getOrgFromBook(Object bookPK);

    Long getPeriodFromBook(Object bookPK);

    DynamicObjectCollection queryAssetPolicyEntriesByBook(Object bookPK);

    BigDecimal queryNetResidualValRateByBookAndCat(Object bookPK, Object catPK);

    boolean updatePCSubStatus(Object bookPK, PCSubStatusEnum subStatus);

    void updateCurrentPeriod(Object bookPK, Object periodPK);
}
