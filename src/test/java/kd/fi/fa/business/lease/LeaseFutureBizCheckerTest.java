/*
 * Checks LeaseFutureBizChecker.existFutureLeaseChangeBill against five change bills spread over
 * two contracts and two change items. Each bill gets a header row and one item entry. The test
 * then checks which contracts come back and which bill numbers are joined for each one.
 */
package kd.fi.fa.business.lease;

import static kd.fi.fa.business.lease.LeaseSeed.FA;
import static kd.fi.fa.business.lease.LeaseSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;

class LeaseFutureBizCheckerTest {

    // D7: change bills of the contracts effective on or after the date, with one of the given items, other than the
    // bill in hand; their numbers are joined per contract.
    @Test
    void findsLaterChangeBillsWithTheGivenItems() {
        // All ids come from one base: k1 and k2 are the contracts, and rentItem and termItem are
        // change items whose numbers the filter refers to.
        long base = 9_480_000L, k1 = base + 1, k2 = base + 2, rentItem = base + 3, termItem = base + 4;
        DB.execute(FA, "insert into t_fa_change_item (fid, fnumber, ftopic) values (?, 'D7RENT', 'fa_lease_contract'), (?, 'D7TERM', 'fa_lease_contract')",
                new Object[]{rentItem, termItem});
        // Against the date 2024-02-15 and item D7RENT: B1 qualifies, B2 is too early, B3 has the
        // wrong item, B4 is the bill in hand, and B5 falls on the date itself, which counts.
        bill(base + 11, "D7-B1", k1, "2024-03-01", rentItem);
        bill(base + 12, "D7-B2", k1, "2024-02-01", rentItem);
        bill(base + 13, "D7-B3", k1, "2024-04-01", termItem);
        bill(base + 14, "D7-B4", k2, "2024-03-01", rentItem);
        bill(base + 15, "D7-B5", k1, "2024-02-15", rentItem);

        // base + 14 is B4's id, passed as the bill in hand so that it is left out.
        Map<Long, String> found = LeaseFutureBizChecker.existFutureLeaseChangeBill(base + 14, new HashSet<>(Arrays.asList(k1, k2)),
                day("2024-02-15"), Collections.singleton("D7RENT"));

        // k2 is absent because its only bill is the excluded B4, so contracts with no match get no
        // key.
        assertEquals(Collections.singleton(k1), found.keySet());
        // The numbers are split on the checker's separator and sorted, so the assertion does not
        // depend on join order.
        String[] numbers = found.get(k1).split(" \u3001");
        Arrays.sort(numbers);
        assertEquals(Arrays.asList("D7-B1", "D7-B5"), Arrays.asList(numbers));
    }

    /**
     * Each bill has a single item entry whose primary key is the bill id + 100, which keeps entry
     * ids apart from bill ids.
     */
    private static void bill(long id, String number, long contract, String effective, long item) {
        DB.execute(FA, "insert into t_fa_lease_change_bill (fid, fbillno, fleasecontractid, feffectivedate) values (?, ?, ?, ?)",
                new Object[]{id, number, contract, day(effective)});
        DB.execute(FA, "insert into t_fa_lease_chg_items (fpkid, fid, fbasedataid) values (?, ?, ?)", new Object[]{id + 100, id, item});
    }
}
