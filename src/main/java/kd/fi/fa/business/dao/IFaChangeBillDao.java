package kd.fi.fa.business.dao;

/**
 * Data access for the asset change bill; the common bill operations come from IFaBillDao.
 */
public interface IFaChangeBillDao extends IFaBillDao {
}
