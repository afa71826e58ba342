/*
 * Inserts an org, writes one illegal-operation log through the log utility, then reads the stored
 * row back by its operation name. The check covers the org, the entity, the log cut to 50
 * characters and the full text kept in the tag.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class FaOperateLogUtilTest {

    // S6: an illegal operation is stored for its org, with the log cut to 50 characters and kept whole in the tag.
    @Test
    void illegalOperationIsStored() {
        long org = 9_822_001L;
        DB.execute(DBRoute.of("fa"), "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "S6"});
        // This string is longer than 50 characters, so the cut is visible when the stored log is
        // compared with its first 50 characters.
        String log = "0123456789012345678901234567890123456789012345678901234567890";

        // The org id goes in as a string and is expected back as a long from the org field.
        FaOperateLogUtil.insetFaIllegalOperateLog(String.valueOf(org), "fa_card_real", "s6delete", log);

        DynamicObject row = QueryServiceHelper.queryOne("fa_illegal_operate_log", "org, entityid, operatelog, operatelog_tag",
                new QFilter[]{new QFilter("opname", "=", "s6delete")});
        assertEquals(org, row.getLong("org"));
        assertEquals("fa_card_real", row.getString("entityid"));
        assertEquals(log.substring(0, 50), row.getString("operatelog"));
        assertEquals(log, row.getString("operatelog_tag"));
    }
}
