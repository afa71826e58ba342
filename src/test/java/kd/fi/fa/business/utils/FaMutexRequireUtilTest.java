package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class FaMutexRequireUtilTest {

    // L4: a bill held by one request is left out of a later batch, which locks the others; once released it can be
    // required again.
    @Test
    void heldBillIsLeftOutOfTheBatch() {
        assertTrue(FaMutexRequireUtil.requireMutex("fa_clearbill", 9_415_001L, "L4", "audit"));
        assertEquals(Collections.singleton(9_415_002L),
                FaMutexRequireUtil.requireMutexBatch("fa_clearbill", Arrays.asList(9_415_001L, 9_415_002L), "L4", "audit"));
        assertFalse(FaMutexRequireUtil.requireMutex("fa_clearbill", 9_415_002L, "L4", "audit"));

        FaMutexRequireUtil.releaseMutex(9_415_001L, "fa_clearbill", "audit");
        FaMutexRequireUtil.batchRelease("fa_clearbill", Collections.singleton(9_415_002L), "L4", "audit");
        assertEquals(2, FaMutexRequireUtil.requireMutexBatch("fa_clearbill", Arrays.asList(9_415_001L, 9_415_002L), "L4", "audit").size());
        FaMutexRequireUtil.batchRelease("fa_clearbill", Arrays.asList(9_415_001L, 9_415_002L), "L4", "audit");
    }
}
