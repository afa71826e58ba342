package kd.fi.fa.business.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.po.FaCardVersionParameter;

class FaRealCardDaoOrmImplTest {

    // J1: copyCards keeps the old state in a snapshot card, changes the live card and records the version.
    @Test
    void copyCardsKeepsSnapshotAndWritesVersion() {
        long org = 9_801_001L;
        long card = 9_801_010L;
        DB.execute(DBRoute.of("fa"), "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "J1"});
        DB.execute(DBRoute.of("fa"), "insert into t_fa_card_real (fid, fmasterid, fnumber, fassetname, forgid, fisbak, fisinitialcard) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{card, card, "J1-CARD", "old name", org, "0", "0"});
        FaCardVersionParameter version = new FaCardVersionParameter();
        version.setSrcbillid(9_801_020L);
        version.setSrcbillentityname("fa_change_dept");

        Map<Object, Object> live2Snapshot = FaRealCardDaoFactory.getInstance().copyCards(new Object[]{card},
                c -> c.set("assetname", "new name"), org, null, version);

        Object snapshotId = live2Snapshot.get(card);
        DynamicObject snapshot = BusinessDataServiceHelper.loadSingle(snapshotId, "fa_card_real");
        assertEquals("old name", snapshot.getString("assetname"));
        assertEquals("J1-CARD", snapshot.getString("number"));
        assertEquals(true, snapshot.getBoolean("isbak"));
        assertEquals("new name", BusinessDataServiceHelper.loadSingle(card, "fa_card_real").getString("assetname"));
        DynamicObject row = QueryServiceHelper.queryOne("fa_card_version2", "befrealcard, aftrealcard, srcbillid",
                new QFilter[]{new QFilter("cardmasterid", "=", card)});
        assertEquals(snapshotId, row.getLong("befrealcard"));
        assertEquals(card, row.getLong("aftrealcard"));
        assertEquals(9_801_020L, row.getLong("srcbillid"));
    }
}
