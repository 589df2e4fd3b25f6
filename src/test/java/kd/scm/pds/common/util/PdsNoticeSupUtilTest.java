/*
 * Checks supplier notice records, the notices and components tied to a project, and how notice
 * templates are chosen. The notice helper saves one pds_noticesupplier for a project, with a
 * single supplier row carrying an entry status and letters type. Those records drive isNoticeSup,
 * isSendNoticeSup and deleteNoticeSup. isPublishNotice reads sou_notice rows by source bill id,
 * and getNotifyBillObj reaches a notice through a component's parent id. getDocTpl then narrows
 * default templates by the project's source type and purchasing org.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.testsupport.StandInTest;

/** Supplier notice records and the scope of notice templates (PdsNoticeSupUtil, PdsDocTplUtil). */
class PdsNoticeSupUtilTest extends StandInTest {

    private static DynamicObject notice(DynamicObject project, String billStatus, String entryStatus, String letters) {
        DynamicObject notice = create("pds_noticesupplier", "project", project, "billstatus", billStatus,
                "srcbilltype", "src_decision");
        DynamicObject row = notice.getDynamicObjectCollection("supplierentry").addNew();
        row.set("entrystatus", entryStatus);
        row.set("supletterstype", letters);
        return save(notice);
    }

    @Test
    void noticeRecordsOfAProjectAreFoundAndDraftsDeleted() {
        DynamicObject p = saved("src_project");
        DynamicObject q = saved("src_project");
        // p has one record: bill status A, entry status C, letters "4". q has one audited record
        // with letters "5" and one draft.
        notice(p, "A", "C", "4");
        notice(q, "C", "B", "5");
        notice(q, "A", "B", "4");
        // The expected flags are opposite for the two projects: p counts as noticed but not sent,
        // and q as sent but not noticed.
        assertTrue(PdsNoticeSupUtil.isNoticeSup(p));
        assertFalse(PdsNoticeSupUtil.isNoticeSup(q));
        assertFalse(PdsNoticeSupUtil.isSendNoticeSup(p));
        assertTrue(PdsNoticeSupUtil.isSendNoticeSup(q));
        // Only p's audited sou_notice has biztype D, so only p counts as published.
        saved("sou_notice", "srcbillid", p.getPkValue(), "srcbilltype", "src_decision", "biztype", "D", "billstatus", "C");
        saved("sou_notice", "srcbillid", q.getPkValue(), "srcbilltype", "src_decision", "biztype", "C", "billstatus", "C");
        assertTrue(PdsNoticeSupUtil.isPublishNotice(p));
        assertFalse(PdsNoticeSupUtil.isPublishNotice(q));

        // The two drafts (billstatus A) are deleted and the count of 2 is returned. q's audited
        // record remains as the single row.
        assertEquals(2, PdsNoticeSupUtil.deleteNoticeSup(new DynamicObject[] {p, q}));
        assertEquals(1, QueryServiceHelper.query("pds_noticesupplier", "id", null).size());

        // The component's id is reused as the notice id. The lookup succeeds by parent id 77 with
        // pentitykey src_decision and returns null for any other parent entity.
        long compId = saved("src_notifycomp", "parentid", "77", "entitykey", "src_notifycomp",
                "pentitykey", "src_decision").getLong("id");
        saved("pds_noticesupplier", "id", compId, "srcbilltype", "src_contract");
        assertEquals("src_contract", PdsNoticeSupUtil.getNotifyBillObj(77L, "src_decision").getString("srcbilltype"));
        assertNull(PdsNoticeSupUtil.getNotifyBillObj(77L, "src_contract"));
    }

    @Test
    void templateOutsideTheProjectScopeIsSkipped() {
        DynamicObject type = saved("pds_sourcetype", "number", "T1");
        DynamicObject org = saved("bos_org");
        DynamicObject node = saved("pds_biznode", "bizobject", saved("bos_entityobject", "id", "src_decision"));
        DynamicObject mail = saved("pds_extdata", "number", "email");
        DynamicObject project = saved("src_project", "sourcetype", type, "org", org);
        // Each row holds: number, isdefault, update time in seconds, allowed source type, allowed
        // org. T1 allows another source type, T2 is not default, T3 matches the type and sets no
        // org, and T4 matches the type but names another org while being the newest.
        Object[][] tpls = {{"T1", "1", 30, saved("pds_sourcetype"), null}, {"T2", "0", 20, null, org},
            {"T3", "1", 10, type, null}, {"T4", "1", 40, type, saved("bos_org")}};
        for (Object[] t : tpls) {
            DynamicObject tpl = create("pds_doctpl", "number", t[0], "isdefault", t[1], "biznode", node,
                    "sendtype", mail, "letterstype", "1", "lastupdatetime", new Date((Integer) t[2] * 1000L));
            if (t[3] != null) {
                tpl.getDynamicObjectCollection("sourcetype").addNew().set("fbasedataid", t[3]);
            }
            if (t[4] != null) {
                tpl.getDynamicObjectCollection("purorg").addNew().set("fbasedataid", t[4]);
            }
            save(tpl);
        }
        PdsMessageContext context = new PdsMessageContext();
        context.setBillObj(create("src_decision", "project", project));
        // With a context the project's type and org apply, so T3 is the only fitting default.
        // Without a context, T4 is returned.
        assertEquals("T3", number(PdsDocTplUtil.getDocTpl(context, "src_decision", "email", "1")));
        assertEquals("T4", number(PdsDocTplUtil.getDocTpl("src_decision", "email", "1")));
        // No template has letters type "2", so the result is null.
        assertNull(PdsDocTplUtil.getDocTpl(context, "src_decision", "email", "2"));
    }

    /**
     * Reads the number back from storage by the template's id.
     */
    private static String number(DynamicObject tpl) {
        return QueryServiceHelper.queryOne("pds_doctpl", "number",
                new kd.bos.orm.query.QFilter("id", "=", tpl.getPkValue()).toArray()).getString("number");
    }
}
