/*
 * Card data access bound to entity fa_asset_card, otherwise inheriting all behaviour.
 */
package kd.fi.fa.business.dao.impl;

public class FaAssetCardDaoOrmImpl extends FaRealCardDaoOrmImpl {
    public FaAssetCardDaoOrmImpl() {
        super("fa_asset_card");
    }
}
