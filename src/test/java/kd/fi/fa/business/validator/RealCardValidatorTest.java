/*
 * Tests of real-card validation on save. RealCardValidator.validateForSave takes an array of
 * ExtendedDataEntity and returns a map from each entity's index to its messages. An entity with no
 * errors gets no key, as the first test's singleton map shows. One test builds cards in memory to
 * check the use department against the org structure. The other loads seeded cards to check the
 * leaf flags of referenced base data.
 */
package kd.fi.fa.business.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
        // Two asset units, U1 and U2, and one department, D1, all in t_org_org.
        DB.executeBatch(DBRoute.of("fa"), "insert into t_org_org (fid, fnumber) values (?, ?)", Arrays.asList(
                new Object[]{9_606_001L, "U1"}, new Object[]{9_606_002L, "U2"}, new Object[]{9_606_010L, "D1"}));
        // Two views: "09" is the asset view named by the test comment, and "01" is a second view.
        DB.executeBatch(DBRoute.of("fa"), "insert into t_org_view (fid, fnumber) values (?, ?)", Arrays.asList(
                new Object[]{9_606_901L, "09"}, new Object[]{9_606_902L, "01"}));
        // U1 and U2 are top-level (parent 0) in view "09". D1's one structure row, in view "01",
        // names U1 as parent. The expected result shows this places D1 under U1 but not under U2.
        DB.executeBatch(DBRoute.of("fa"), "insert into t_org_structure (fid, forgid, fparentid, fviewid) values (?, ?, ?, ?)",
                Arrays.asList(new Object[]{9_606_801L, 9_606_001L, 0L, 9_606_901L},
                        new Object[]{9_606_802L, 9_606_002L, 0L, 9_606_901L},
                        new Object[]{9_606_803L, 9_606_010L, 9_606_001L, 9_606_902L}));

        // Both cards use D1. Card 0 (unit U1) passes and card 1 (unit U2) fails; the indexes
        // become the map keys.
        ExtendedDataEntity[] cards = {card(9_606_001L, 9_606_010L, 0), card(9_606_002L, 9_606_010L, 1)};

        assertEquals(Collections.singletonMap(1, Collections.singletonList("使用部门当前资产组织不可用，请重新选择部门。")),
                RealCardValidator.validateForSave(cards));
    }

    // R3: save refuses a non-leaf category, origin method (a change mode) or use status, each with its message.
    @Test
    void nonLeafCategoryOriginMethodAndUseStatusAreRejectedOnSave() {
        DBRoute fa = DBRoute.of("fa");
        // The first category (R3-CAT) is a non-leaf ("0") and the second is a leaf. The change
        // modes and use statuses below pair one leaf with one non-leaf in the same way.
        DB.executeBatch(fa, "insert into t_fa_assetcategory (fid, fnumber, fisleaf) values (?, ?, ?)", Arrays.asList(
                new Object[]{9_606_101L, "R3-CAT", "0"}, new Object[]{9_606_102L, "R3-CAT1", "1"}));
        DB.executeBatch(fa, "insert into t_fa_changemode (fid, fnumber, fisleaf) values (?, ?, ?)", Arrays.asList(
                new Object[]{9_606_111L, "R3-BUY", "1"}, new Object[]{9_606_112L, "R3-ORIGIN", "0"}));
        DB.executeBatch(fa, "insert into t_fa_usestatus (fid, fnumber, fisleaf) values (?, ?, ?)", Arrays.asList(
                new Object[]{9_606_121L, "R3-USE1", "1"}, new Object[]{9_606_122L, "R3-USE", "0"}));
        String card = "insert into t_fa_card_real (fid, fassetcatid, foriginmethodid, fusestatusid) values (?, ?, ?, ?)";
        // Card 0 has only the non-leaf category. Card 1 has a leaf category with the non-leaf
        // origin method and use status, so each card's messages can be checked apart.
        DB.executeBatch(fa, card, Arrays.asList(new Object[]{9_606_131L, 9_606_101L, 9_606_111L, 9_606_121L},
                new Object[]{9_606_132L, 9_606_102L, 9_606_112L, 9_606_122L}));
        ExtendedDataEntity[] cards = {new ExtendedDataEntity(BusinessDataServiceHelper.loadSingle(9_606_131L, "fa_card_real"), 0),
                new ExtendedDataEntity(BusinessDataServiceHelper.loadSingle(9_606_132L, "fa_card_real"), 1)};

        Map<Integer, List<String>> errors = RealCardValidator.validateForSave(cards);

        // Card 0 gets only the category message, shown quoting the category number.
        assertEquals(Collections.singletonList("资产类别“R3-CAT”为非明细类别，请录入明细资产类别。"), errors.get(0));
        // List equality also fixes the order for card 1: origin method first, then use status.
        assertEquals(Arrays.asList("来源方式“R3-ORIGIN”非叶子节点，请录入明细来源方式。", "使用状态【R3-USE】非叶子节点，请录入明细使用状态。"),
                errors.get(1));
    }

    /**
     * Builds an unsaved card carrying only its asset unit and head use department, both loaded as
     * bos_org. The index becomes the card's key in the error map.
     */
    private static ExtendedDataEntity card(long assetUnitId, long deptId, int index) {
        DynamicObject card = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_card_real"));
        card.set("assetunit", BusinessDataServiceHelper.loadSingle(assetUnitId, "bos_org"));
        card.set("headusedept", BusinessDataServiceHelper.loadSingle(deptId, "bos_org"));
        return new ExtendedDataEntity(card, index);
    }
}
