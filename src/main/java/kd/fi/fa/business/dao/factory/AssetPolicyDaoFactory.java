/*
 * Returns a new AssetPolicyDaoOrmImpl on each call, with nothing cached.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.impl.AssetPolicyDaoOrmImpl;

public class AssetPolicyDaoFactory {

    public static AssetPolicyDaoOrmImpl getInstance() {
        return new AssetPolicyDaoOrmImpl();
    }
}
