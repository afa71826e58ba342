package kd.fi.fa.business.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class RealCardValidatorTest {

    // R3: the head use department must sit under the card's asset unit in the asset view ("09"),
    // found through the department's superiors.
    @Test
    void headUseDeptOutsideTheAssetUnitIsRejectedOnSave() {
        DB.executeBatch(DBRoute.of("fa"), "insert into t_org_org (fid, fnumber) values (?, ?)", Arrays.asList(
                new Object[]{9_606_001L, "U1"}, new Object[]{9_606_002L, "U2"}, new Object[]{9_606_010L, "D1"}));
        DB.executeBatch(DBRoute.of("fa"), "insert into t_org_view (fid, fnumber) values (?, ?)", Arrays.asList(
                new Object[]{9_606_901L, "09"}, new Object[]{9_606_902L, "01"}));
        DB.executeBatch(DBRoute.of("fa"), "insert into t_org_structure (fid, forgid, fparentid, fviewid) values (?, ?, ?, ?)",
                Arrays.asList(new Object[]{9_606_801L, 9_606_001L, 0L, 9_606_901L},
                        new Object[]{9_606_802L, 9_606_002L, 0L, 9_606_901L},
                        new Object[]{9_606_803L, 9_606_010L, 9_606_001L, 9_606_902L}));

        ExtendedDataEntity[] cards = {card(9_606_001L, 9_606_010L, 0), card(9_606_002L, 9_606_010L, 1)};

        assertEquals(Collections.singletonMap(1, Collections.singletonList("使用部门当前资产组织不可用，请重新选择部门。")),
                RealCardValidator.validateForSave(cards));
    }

    private static ExtendedDataEntity card(long assetUnitId, long deptId, int index) {
        DynamicObject card = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_card_real"));
        card.set("assetunit", BusinessDataServiceHelper.loadSingle(assetUnitId, "bos_org"));
        card.set("headusedept", BusinessDataServiceHelper.loadSingle(deptId, "bos_org"));
        return new ExtendedDataEntity(card, index);
    }
}
