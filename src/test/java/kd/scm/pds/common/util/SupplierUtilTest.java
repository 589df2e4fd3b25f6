/*
 * Verifies supplier lookups and the supplier entry-row handlers. Suppliers, business partners,
 * supplier users and per-project rows (enroll, invite, bid-open, purchase list) are saved first,
 * and the SupplierUtil queries are checked against them. Two BillViews, a project parent and an
 * invite-change child joined by parent page id, exercise the row handlers, with LinkManPlugin
 * forwarding supplier-user changes to resetLinkManInfo. The remaining tests cover the picker
 * filters, creating enroll rows from invite rows, and aptitude expiry.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.testsupport.StandInTest;

class SupplierUtilTest extends StandInTest {

    /**
     * Saves a supplier with one default link man derived from the number, so "7" gives name "Sup
     * 7", contact "Li 7" and phone "1387". These link-man values are what supplierChangedHandle
     * fills in and what an emptied supplier-user selection falls back to.
     */
    private static DynamicObject supplier(String number, DynamicObject partner) {
        DynamicObject sup = create("bd_supplier", "number", number, "name", "Sup " + number,
                "societycreditcode", "SC" + number, "bizpartner", partner);
        DynamicObject linkman = sup.getDynamicObjectCollection("entry_linkman").addNew();
        linkman.set("contactperson", "Li " + number);
        linkman.set("phone", "138" + number);
        linkman.set("isdefault_linkman", true);
        return save(sup);
    }

    @Test
    void findsTheSupplierOfTheCurrentUserAndItsUsers() {
        DynamicObject partner = saved("bos_bizpartner", "number", "BP1", "name", "Partner");
        DynamicObject sup = supplier("1", partner);
        DynamicObject user = saved("bos_user", "number", "u1", "name", "User 1");
        DynamicObject admin = saved("bos_user", "number", "u2", "name", "User 2");
        saved("bos_bizpartneruser", "user", user, "bizpartner", partner);
        saved("pur_supuser", "user", user, "bizpartner", partner, "isadmin", false);
        saved("pur_supuser", "user", admin, "bizpartner", partner, "isadmin", true);
        // getSupplier is expected to reach supplier 1 from this current user through the partner
        // it shares with that supplier.
        RequestContext.getOrCreate().setCurrUserId(user.getLong("id"));

        assertEquals(sup.getPkValue(), SupplierUtil.getSupplier().getPkValue());
        assertEquals(partner.getPkValue(), SupplierUtil.getBizPartner(sup.getPkValue(), "bd_supplier").getPkValue());
        DynamicObject registered = saved("src_supplier", "number", "R1", "supplier", sup);
        assertEquals(registered.getPkValue(), SupplierUtil.getSrcSupplierByBdSupplier().getPkValue());
        assertEquals("Sup 1", SupplierUtil.getBdSuplierBySrcSupplier(registered).getString("name"));
        // The admin user's id comes before the plain user's id in the returned list.
        assertEquals(Arrays.asList(admin.getLong("id"), user.getLong("id")),
                SupplierUtil.getUserIdsByBizPartner(partner.getLong("id")));

        Map<Long, DynamicObject> noAccount = new HashMap<>();
        DynamicObject other = supplier("2", saved("bos_bizpartner", "number", "BP2"));
        noAccount.put(sup.getLong("id"), sup);
        noAccount.put(other.getLong("id"), other);
        // Only supplier 2 is returned, keyed by its partner id. Supplier 1's partner has a
        // bos_bizpartneruser row, and BP2 has none.
        assertEquals(Set.of(other.getLong("bizpartner_id")), SupplierUtil.getNoAccountSupplier(noAccount).keySet());
    }

    @Test
    void onlyTheTemporaryStatusCountsAsTemporarySupplier() {
        DynamicObject temporary = saved("bd_supplierstatus", "number", "QZGYS");
        DynamicObject shortCode = saved("bd_supplierstatus", "number", "S");
        // Only the status numbered QZGYS counts; another number such as S does not.
        assertTrue(SupplierUtil.isQZGYS(saved("bd_supplier", "supplier_status", temporary).getLong("id")));
        assertFalse(SupplierUtil.isQZGYS(saved("bd_supplier", "supplier_status", shortCode).getLong("id")));
    }

    /**
     * Saves one row for the project, with extra fields given as alternating name and value; an odd
     * number of flags indexes past the end.
     */
    private static void row(String entity, long projectId, DynamicObject sup, Object... flags) {
        DynamicObject obj = create(entity, "billid", projectId, "supplier", sup);
        for (int i = 0; i < flags.length; i += 2) {
            obj.set((String) flags[i], flags[i + 1]);
        }
        save(obj);
    }

    @Test
    void projectSupplierRowsFallBackFromTenderToInviteToEnroll() {
        DynamicObject partner = saved("bos_bizpartner", "number", "BP1");
        DynamicObject s1 = supplier("1", partner);
        DynamicObject s2 = supplier("2", null);
        DynamicObject s3 = supplier("3", null);
        // With enroll rows only, the enrolled s3 is returned.
        row("src_enrollsupplier", 10L, s3);
        assertEquals(Set.of(s3.getLong("id")), SupplierUtil.getTenderOrInviteOrEnrollSupplierIds(10L, 0L));
        DynamicObject supUser = saved("pur_supuser", "bizpartner", partner);
        DynamicObject invite = create("src_supplierinvite", "billid", 10L, "supplier", s1, "isinvite", true);
        invite.getDynamicObjectCollection("supplieruser").addNew().set("fbasedataid", supUser);
        save(invite);
        // Once invite rows exist they replace the enroll rows; s2's invite is discarded ("1"),
        // which leaves s1.
        row("src_supplierinvite", 10L, s2, "isinvite", true, "isdiscard", "1");
        assertEquals(Set.of(s1.getLong("id")), SupplierUtil.getTenderOrInviteOrEnrollSupplierIds(10L, 0L));
        // Bid-open rows take precedence in turn. s1 is abandoned and s3 belongs to project 11, so
        // only s2 is left. getInviteSupplierIds still counts the discarded s2.
        row("src_bidopensupplier", 10L, s2, "istender", true);
        row("src_bidopensupplier", 10L, s1, "istender", true, "isabandon", true);
        row("src_bidopensupplier", 11L, s3, "istender", true);
        assertEquals(Set.of(s2.getLong("id")), SupplierUtil.getTenderOrInviteOrEnrollSupplierIds(10L, 0L));
        assertEquals(Set.of(s2.getLong("id")), SupplierUtil.getValidSupplierIds(10L, 0L));
        assertEquals(Set.of(s1.getLong("id"), s2.getLong("id")), SupplierUtil.getInviteSupplierIds(10L));

        // Message receivers come from the invited (not discarded) rows: partner and chosen supplier users.
        Set<Long> partners = new HashSet<>();
        Set<Long> supUsers = new HashSet<>();
        // Returns true and fills both sets: the partner comes from s1's bizpartner and supUser
        // from the supplieruser row on s1's invite. The discarded s2 adds nothing.
        assertTrue(SupplierUtil.getMsgUserIdsFromSupplier(10L, partners, supUsers));
        assertEquals(Set.of(partner.getLong("id")), partners);
        assertEquals(Set.of(supUser.getLong("id")), supUsers);

        // Contract suppliers: opened list rows whose result is among the configured contract results.
        kd.scm.common.util.ParamUtil.setParam("0DUM2+6E41IA", "contract", "1");
        saved("src_purlistf7", "project", 10L, "entrystatus", "C", "result", "1", "supplier", s1);
        saved("src_purlistf7", "project", 10L, "entrystatus", "C", "result", "2", "supplier", s2);
        saved("src_purlistf7", "project", 10L, "entrystatus", "A", "result", "1", "supplier", s3);
        assertEquals(Set.of(s1.getLong("id")), SupplierUtil.getContractSuppliers(10L));
    }

    /** An app's entry plug-in: a change of the supplier users resets the row's contact. */
    public static class LinkManPlugin extends AbstractFormPlugin {
        /**
         * Reacts only to the supplieruser field, so the setValue calls on that field below reach
         * resetLinkManInfo through this plug-in.
         */
        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            if ("supplieruser".equals(e.getProperty().getName())) {
                SupplierUtil.resetLinkManInfo(getView(), e);
            }
        }
    }

    /**
     * Unboxes the cell, so an empty value would throw; rows here read back false for flags never
     * set.
     */
    private static boolean flag(BillView view, String field, int row) {
        return (Boolean) view.getModel().getValue(field, row);
    }

    @Test
    void fillsSupplierEntryRowsAndCopiesInvitationInfo() {
        DynamicObject project = saved("src_project", "name", "P", "managetype", "2");
        DynamicObject sup = supplier("7", null);
        row("src_supplierinvite", project.getLong("id"), sup, "isinvite", true, "email", "a@b.c", "istender", true);

        BillShowParameter projectParam = new BillShowParameter();
        projectParam.setFormId("src_project");
        projectParam.setPkId(project.getPkValue());
        // Linking the child view to this parent through setParentPageId is what lets the later
        // managetype change on the parent alter isPuragentChangedHandle.
        BillView parent = new BillView(projectParam);
        BillShowParameter param = new BillShowParameter();
        param.setFormId("src_invitesupplier_chg");
        param.setParentPageId(parent.getPageId());
        BillView view = new BillView(param);
        view.addPlugin(new LinkManPlugin());
        view.getModel().setValue("projectf7", project);
        view.getModel().createNewEntryRow("entrysupplier");
        view.getModel().setValue("suppliertype", "bd_supplier", 0);
        view.getModel().setValue("supplier", sup, 0);
        // Fills supname, linkman and phone from the supplier and its default link man.
        SupplierUtil.supplierChangedHandle(view.getModel(), null, sup, 0);
        assertEquals("Sup 7", view.getModel().getValue("supname", 0));
        assertEquals("Li 7", view.getModel().getValue("linkman", 0));
        assertEquals("1387", view.getModel().getValue("phone", 0));

        // Takes email from the project's invite row for this supplier and marks the entry row's
        // source as "B".
        SupplierUtil.copySupplierInfo(view, 0, false);
        assertEquals("a@b.c", view.getModel().getValue("email", 0));
        assertEquals("B", view.getModel().getValue("source", 0));

        // Supplier users chosen: contact of the admin user; selection emptied: the supplier's link man again.
        DynamicObject plain = saved("bos_user", "name", "Plain", "phone", "1");
        DynamicObject boss = saved("bos_user", "name", "Boss", "phone", "2", "email", "boss@x");
        // Among the chosen users, the admin, Boss, supplies linkman, phone and email. Emptying the
        // selection restores "Li 7" and "1387".
        view.getModel().setValue("supplieruser", new Object[] {saved("pur_supuser", "user", plain, "isadmin", false),
                saved("pur_supuser", "user", boss, "isadmin", true)}, 0);
        assertEquals(Arrays.asList("Boss", "2", "boss@x"), Arrays.asList(view.getModel().getValue("linkman", 0),
                view.getModel().getValue("phone", 0), view.getModel().getValue("email", 0)));
        view.getModel().setValue("supplieruser", new Object[0], 0);
        assertEquals("Li 7", view.getModel().getValue("linkman", 0));
        assertEquals("1387", view.getModel().getValue("phone", 0));

        // Agent flags of a row carry to the other rows of the same supplier (managetype "2" only).
        view.getModel().createNewEntryRow("entrysupplier");
        view.getModel().setValue("supplier", supplier("8", null), 1);
        view.getModel().createNewEntryRow("entrysupplier");
        view.getModel().setValue("supplier", sup, 2);
        view.getModel().setValue("isfeeagent", true, 2);
        view.getModel().setValue("ispuragent", true, 0);
        // Rows 0 and 2 share supplier 7, and row 1 has supplier 8. Checking ispuragent on row 0
        // sets it on row 2 and clears row 2's isfeeagent, and row 1 is left alone.
        SupplierUtil.isPuragentChangedHandle(view, 0, "ispuragent", "isfeeagent");
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(flag(view, "ispuragent", 2),
                flag(view, "isfeeagent", 2), flag(view, "ispuragent", 1)));
        // With managetype "1" on the parent, unchecking row 0 no longer reaches row 2, which stays
        // true.
        parent.getModel().setValue("managetype", "1");
        view.getModel().setValue("ispuragent", false, 0);
        SupplierUtil.isPuragentChangedHandle(view, 0, "ispuragent", "isfeeagent");
        assertTrue(flag(view, "ispuragent", 2));
    }

    @Test
    void pickerFiltersExcludeOrKeepTheInvitedSuppliers() {
        DynamicObject invited = supplier("1", null);
        DynamicObject free = supplier("2", null);
        DynamicObject flow = saved("pds_flowconfig", "number", "F");
        DynamicObject project = saved("src_project", "srctype", flow);
        row("src_supplierinvite", project.getLong("id"), invited, "isinvite", true);
        DynamicObject bill = create("src_invitesupplier_chg", "projectf7", project);
        DynamicObject noProject = create("src_invitesupplier_chg");

        // The excluded filter leaves only the supplier not invited to the project.
        QFilter excluded = SupplierUtil.getExcludedSupplierFilter(bill, bill, project.getLong("id"), 0L);
        assertEquals(1, PdsCommonUtils.loadBillObjsByQFilter("bd_supplier", excluded).length);
        assertEquals(free.getPkValue(), PdsCommonUtils.loadBillObjsByQFilter("bd_supplier", excluded)[0].getPkValue());
        // A bill without projectf7 gets a null add filter.
        assertNull(SupplierUtil.getAddSupplierFilter(noProject, bill, 0L, 0L));
        saved("pds_extdata", "number", "isAddInviteSupplier");
        // The flow param is set only after its pds_extdata row exists; with "1" the add filter
        // keeps the invited supplier.
        PdsCommonUtils.updateFlowParam("F", "isAddInviteSupplier", "1");
        QFilter kept = SupplierUtil.getAddSupplierFilter(bill, bill, project.getLong("id"), 0L);
        assertEquals(invited.getPkValue(), PdsCommonUtils.loadBillObjsByQFilter("bd_supplier", kept)[0].getPkValue());
        // True when an id in the list matches a saved supplier; 999 matches none.
        assertTrue(SupplierUtil.isExistsValidSupplier(Arrays.asList(free.getLong("id")), null));
        assertFalse(SupplierUtil.isExistsValidSupplier(Arrays.asList(999L), null));
    }

    @Test
    void invitedSuppliersBecomeEnrollmentsOnceAndAptitudesAreChecked() {
        DynamicObject project = saved("src_project", "managetype", "1");
        DynamicObject s1 = supplier("1", null);
        DynamicObject s2 = supplier("2", null);
        row("src_supplierinvite", project.getLong("id"), s1, "linkman", "L1");
        row("src_supplierinvite", project.getLong("id"), s2);
        row("src_enrollsupplier", project.getLong("id"), s2);
        // The second call adds nothing. s2 was already enrolled and s1 is added once, which gives
        // two rows.
        SupplierUtil.createEnrollSupEntry(project);
        SupplierUtil.createEnrollSupEntry(project);
        DynamicObject[] enrolled = SupplierUtil.getSupplierRows(project.getLong("id"), "src_enrollsupplier", "billid");
        assertEquals(2, enrolled.length);
        // Row order is not relied on, so the new row is found by supplier id; it carries the
        // invite's linkman and is selected.
        DynamicObject added = enrolled[0].getLong("supplier_id") == s1.getLong("id") ? enrolled[0] : enrolled[1];
        assertEquals("L1", added.getString("linkman"));
        assertTrue(added.getBoolean("isselect"));

        DynamicObject srm = create("srm_supplier", "supplier", s1);
        DynamicObject valid = srm.getDynamicObjectCollection("entry_aptitude").addNew();
        valid.set("aptitudename", "ISO");
        // 86,400,000 ms is one day, so one aptitude ends tomorrow and the other ended yesterday.
        valid.set("dateto", new java.util.Date(System.currentTimeMillis() + 86_400_000L));
        DynamicObject expired = srm.getDynamicObjectCollection("entry_aptitude").addNew();
        expired.set("aptitudename", "Old");
        expired.set("dateto", new java.util.Date(System.currentTimeMillis() - 86_400_000L));
        save(srm);
        // Passing false returns both aptitude rows; passing true returns only the expired one,
        // whose fields are read with the entry_aptitude. prefix.
        assertEquals(2, SupplierUtil.isSupplierAptitude(Arrays.asList(s1.getLong("id")), false).size());
        java.util.List<DynamicObject> invalid = SupplierUtil.isSupplierAptitude(Arrays.asList(s1.getLong("id")), true);
        assertEquals(1, invalid.size());
        assertEquals("Old", invalid.get(0).getString("entry_aptitude.aptitudename"));
    }
}
