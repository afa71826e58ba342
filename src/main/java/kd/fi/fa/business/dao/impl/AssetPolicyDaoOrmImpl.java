package kd.fi.fa.business.dao.impl;

import java.math.BigDecimal;

import kd.fi.fa.business.utils.AssetPolicyUtil;

/**
 * Data access for depreciation systems, whose assetpolicy_entry rows hold the policy per asset
 * category.
 */
public class AssetPolicyDaoOrmImpl extends FaBaseDaoOrmImpl {
    public AssetPolicyDaoOrmImpl() {
        super("fa_depresystem");
    }

    /**
     * The net residual value rate of the policy entry that matches the category in the given
     * depreciation system.
     */
    public BigDecimal queryNetResidualValRateByBookAndCat(Object depreSystemId, Object catPK) {
        return AssetPolicyUtil.getByDepreSystemAndCat(depreSystemId, catPK).getBigDecimal("netresidualvalrate");
    }
}
