/*
 * Seeds stored parameters for two orgs and reads them through the system and bill parameter
 * helpers. The first case stores one JSON parameter row, for the first org only, under the id of
 * the FA app's parameter object, plus one bill parameter row per org. It then reads dates,
 * booleans and the current-period split flag. The second case stores two bill parameter rows of
 * one key, one tied to an entity and one with a blank entity, and checks how the map keys are
 * built.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.param.ParameterReader;

class SystemParamHelperTest {

    // S1: system parameters are read per org from the stored parameter rows, and bill parameters per org from fa_billparam.
    @Test
    void parametersAreReadPerOrg() {
        long orgA = 9_819_001L;
        long orgB = 9_819_002L;
        DB.executeBatch(DBRoute.of("fa"), "insert into t_org_org (fid, fnumber) values (?, ?)",
                Arrays.asList(new Object[]{orgA, "S1-A"}, new Object[]{orgB, "S1-B"}));
        // The parameter row is stored under the id of the FA app's parameter object, looked up
        // with no org.
        String paramId = ParameterReader.getParameterObject(null, SystemParamHelper.FA_APP_ID).getId();
        DB.execute(DBRoute.base, "insert into t_bas_sysparameter (fid, fparamid, forgid, fdata) values (?, ?, ?, ?)",
                new Object[]{9_819_010L, Long.parseLong(paramId), orgA, "{\"s1_start\":\"2023-05-01\",\"s1_flag\":true}"});
        DB.executeBatch(DBRoute.of("fa"), "insert into t_fa_billparam (fid, fbizcloud, fbizapp, fparam, forgid, fvalue, fenable) values (?, ?, ?, ?, ?, ?, ?)",
                Arrays.asList(new Object[]{9_819_020L, FaBillParamUtils.CLOUD_ID_FIN, FaBillParamUtils.APP_ID_FA, "split.currentperiod.enable", orgA, "true", "1"},
                        new Object[]{9_819_021L, FaBillParamUtils.CLOUD_ID_FIN, FaBillParamUtils.APP_ID_FA, "split.currentperiod.enable", orgB, "false", "1"}));

        // Only orgA has a stored row, so orgB is absent from the map. GregorianCalendar months
        // count from 0, so month 4 is May and the date matches "2023-05-01".
        assertEquals(Collections.singletonMap(orgA, new GregorianCalendar(2023, 4, 1).getTime()),
                SystemParamHelper.getBatchDateParam("s1_start", Arrays.asList(orgA, orgB)));
        assertEquals(true, SystemParamHelper.getBooleanParam("s1_flag", orgA, false));
        // orgB has no stored s1_flag, so the default false passed in comes back.
        assertEquals(false, SystemParamHelper.getBooleanParam("s1_flag", orgB, false));
        Map<Long, Boolean> split = new HashMap<>();
        split.put(orgA, true);
        split.put(orgB, false);
        // The bill parameter values "true" and "false" come back per org as booleans.
        assertEquals(split, FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(Arrays.asList(orgA, orgB)));
    }
    // S1: bill parameters of one key are mapped by org and bill entity; a parameter of no entity has no entity in its key.
    @Test
    void paramMapKeysCarryTheBillEntity() {
        long org = 9_819_101L;
        // Registers fa_clearbill as an entity object for the first parameter row to name.
        DB.execute(DBRoute.of("fa"), "insert into t_meta_entityobject (fid) values (?)", new Object[]{"fa_clearbill"});
        String param = "insert into t_fa_billparam (fid, fbizcloud, fbizapp, fparam, forgid, fentityid, fvalue, fenable) values (?, ?, ?, ?, ?, ?, ?, ?)";
        DB.executeBatch(DBRoute.of("fa"), param, Arrays.asList(
                new Object[]{9_819_120L, FaBillParamUtils.CLOUD_ID_FIN, FaBillParamUtils.APP_ID_FA, "s1_map", org, "fa_clearbill", "clear", "1"},
                new Object[]{9_819_121L, FaBillParamUtils.CLOUD_ID_FIN, FaBillParamUtils.APP_ID_FA, "s1_map", org, " ", "whole", "1"}));

        // Keys take the form org_entity_key, for example 9819101_fa_clearbill_s1_map, and map to
        // the value "clear".
        assertEquals(Collections.singletonMap(org + "_fa_clearbill_s1_map", "clear"),
                FaBillParamUtils.queryParamMap(org, null, "fa_clearbill", "s1_map", false));
        // An empty entity id leaves the entity out of the key, so 9819101_s1_map maps to "whole".
        assertEquals(Collections.singletonMap(org + "_s1_map", "whole"), FaBillParamUtils.queryParamMap(org, null, "", "s1_map", false));
    }
}
