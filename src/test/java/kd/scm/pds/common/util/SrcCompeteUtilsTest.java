/*
 * Verifies the e-bidding checks and the project lock. Source-type rows in pds_extdata feed the
 * SourceTypeEnums lookups, getValidProjectId judges src_compete bills by source type or the
 * isviepublish flag, and getCurrentValidAmt picks one quote amount by vietype and isnewprice.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.testsupport.StandInTest;

/** E-bidding check and project lock (SrcCompeteUtils, PdsProjectLockUtil), with the SourceTypeEnums statics. */
class SrcCompeteUtilsTest extends StandInTest {

    private static final long GROUP = 768569953778438144L;

    @Test
    void onlyVieOrAuctionOrPublishedProjectsAreValid() {
        DynamicObject vie = saved("pds_extdata", "group_id", GROUP, "number", "C010403", "name", "电子竞价", "operatekey", "vie");
        // CUSTOM1 points back at the vie row through srcbillid, and the getValues assertion
        // expects that link to pull it into the result, while C010409, in group 1 rather than
        // GROUP, drops out.
        saved("pds_extdata", "group_id", GROUP, "number", "CUSTOM1", "name", "自定义竞价", "srcbillid", vie);
        saved("pds_extdata", "group_id", 1L, "number", "C010409", "name", "其他");
        DynamicObject custom = saved("pds_sourcetype", "number", "CUSTOM1");
        DynamicObject tender = saved("pds_sourcetype", "number", "C0101");
        long a = saved("src_compete", "sourcetype", custom, "bidstatus", "B").getLong("id");
        long b = saved("src_compete", "sourcetype", tender).getLong("id");
        long c = saved("src_compete", "sourcetype", tender, "isviepublish", "1", "bidstatus", "C").getLong("id");

        assertEquals(Set.of("C010403", "CUSTOM1"), SourceTypeEnums.getValues("C010403", "C010409"));
        assertEquals("C010403", SourceTypeEnums.getValueByOperateKey("vie"));
        assertEquals("电子竞价", SourceTypeEnums.getName("C010403"));

        // Project a passes through its custom source type alone. Project b fails with neither that
        // lineage nor isviepublish. Project c passes only through isviepublish "1". An id of 0
        // gives a map without billid.
        Map<String, Object> ok = SrcCompeteUtils.getValidProjectId(a);
        assertEquals(Boolean.TRUE, ok.get("succed"));
        assertEquals("B", ok.get("bidstatus"));
        assertEquals(a, ok.get("billid"));
        assertEquals(Boolean.FALSE, SrcCompeteUtils.getValidProjectId(b).get("succed"));
        assertEquals("C", SrcCompeteUtils.getValidProjectId(c).get("bidstatus"));
        assertFalse(SrcCompeteUtils.getValidProjectId(0).containsKey("billid"));
    }

    @Test
    void currentAmountIsLatestQuoteOrBestByVieType() {
        // The quotes, as amount and quotedate millis, are 300 at 1000, 200 at 3000 and 250 at
        // 2000. Under vietype A the expected 200 is both the lowest amount and the latest quote.
        // Under B the highest, 300, wins. With isnewprice set, the latest quote, 200, wins over
        // the B rule.
        DynamicObject bill = create("src_compete", "vietype", "A");
        for (String[] q : new String[][] {{"300", "1000"}, {"200", "3000"}, {"250", "2000"}}) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("locquoteamt", new BigDecimal(q[0]));
            row.set("quotedate", new Date(Long.parseLong(q[1])));
        }
        assertEquals(new BigDecimal("200"), SrcCompeteUtils.getCurrentValidAmt(bill));
        bill.set("vietype", "B");
        assertEquals(new BigDecimal("300"), SrcCompeteUtils.getCurrentValidAmt(bill));
        bill.set("isnewprice", true);
        assertEquals(new BigDecimal("200"), SrcCompeteUtils.getCurrentValidAmt(bill));
    }

    @Test
    void projectLockIsExclusiveUntilReleased() {
        // The key is "enrollLock-" plus both ids joined by dashes; a second try on a held key
        // fails until unLockProject frees it.
        String key = PdsProjectLockUtil.getEnrollLockKey(100L, 7L);
        assertEquals("enrollLock-100-7", key);
        assertTrue(PdsProjectLockUtil.tryLockProject(key));
        assertFalse(PdsProjectLockUtil.tryLockProject(key));
        PdsProjectLockUtil.unLockProject(key);
        assertTrue(PdsProjectLockUtil.tryLockProject(key));
    }
}
