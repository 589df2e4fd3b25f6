/*
 * Covers the PdsCommonUtils helpers that need configuration records, form views or request
 * context. These include project status and extension data lookups, flow parameter updates, child
 * form parameters and parent refresh, page cache sets, and entry selection. They also include
 * user-type checks for tender views, purchase-org and permission filters, extension context
 * conversion, and combo and price field setup. Views are in-memory FormView objects, and a child
 * view is reached through its parent after showForm. The static org and permission registries are
 * cleared in a finally block so their data does not carry into other tests.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsCommonUtilsViewTest extends StandInTest {

    @Test
    void looksUpProjectStatusConfigurationAndFlowParameters() {
        DynamicObject closed = saved("src_project", "bizstatus", "D");
        // Business status D counts as closed or terminated, and B does not.
        assertTrue(PdsCommonUtils.isCloseOrTerminated(closed.getLong("id")));
        assertFalse(PdsCommonUtils.isCloseOrTerminated(saved("src_project", "bizstatus", "B").getLong("id")));

        saved("pds_extdata", "number", "isopenbysupplier", "name", "open by supplier");
        assertEquals("open by supplier", PdsCommonUtils.getSrmExtData("isopenbysupplier").getString("name"));
        // Only extdata in group C0223 is looked up by value, so R2, which has no group, gives an
        // empty name.
        DynamicObject results = saved("pds_extdatagroup", "number", "C0223");
        saved("pds_extdata", "number", "R1", "name", "Won", "paramvalue", "1", "group", results);
        saved("pds_extdata", "number", "R2", "name", "Other group", "paramvalue", "2");
        assertEquals("Won", PdsCommonUtils.getResultNameByValue("1"));
        assertEquals("", PdsCommonUtils.getResultNameByValue("2"));

        DynamicObject flow = saved("pds_flowconfig", "number", "FLOW1");
        DynamicObject project = saved("src_project", "srctype", flow);
        // Before any update the flow has no parameter row, so the project is not open by supplier.
        assertFalse(PdsCommonUtils.isOpenBySupplier(project.getLong("id")));
        PdsCommonUtils.updateFlowParam("FLOW1", "isopenbysupplier", "0");
        // A second update of the same key rewrites that key's row instead of adding another, which
        // leaves a single row.
        PdsCommonUtils.updateFlowParam("FLOW1", "isopenbysupplier", "1");
        assertEquals(1, kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(flow.getPkValue(), "pds_flowconfig")
                .getDynamicObjectCollection("entryentity_para").size());
        // Clears the cache so the next check reads the updated flow instead of an earlier cached
        // answer.
        kd.bos.cache.CacheFactory.clear();
        assertTrue(PdsCommonUtils.isOpenBySupplier(project.getLong("id")));

        DynamicObject entity = saved("bos_entityobject", "number", "src_purlist", "name", "purlist");
        saved("pds_compreg", "name", "Purchase list", "bizobject", entity);
        // The component registration is found by the entity number of its bizobject, with null as
        // the first argument.
        assertEquals("Purchase list", PdsCommonUtils.getCompRegData(null, "src_purlist").getString("name"));
    }

    /**
     * Form plug-in that records the key of every operation after it runs, so a test can see which
     * operations the parent view performed.
     */
    public static class Recorder extends AbstractFormPlugin {
        final List<String> ops = new ArrayList<>();

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs e) {
            ops.add(e.getOperateKey());
        }
    }

    @Test
    void supportsPlugInsWithParamsPageCacheEntriesAndParentRefresh() {
        FormView parent = new FormView("src_project");
        Recorder recorder = new Recorder();
        parent.addPlugin(recorder);
        FormShowParameter child = new FormShowParameter();
        child.setFormId("pds_extplugin");
        child.setCustomParam("sourcetype", "S01");
        parent.showForm(child);
        // The child view is reached through the parent by the page id that showForm assigned.
        FormView view = (FormView) parent.getView(child.getPageId());

        assertEquals("S01", PdsCommonUtils.getCustomParams(view));
        // The project object is the parent view's own data entity, not a copy.
        assertSame(parent.getModel().getDataEntity(), PdsCommonUtils.getProjectObjByCompView(view));
        PdsCommonUtils.refreshParentView(view);
        // The parent refresh shows up as a single refresh operation on the parent's plug-ins.
        assertEquals(Arrays.asList("refresh"), recorder.ops);

        PdsCommonUtils.setPageCache(view.getPageCache(), "ids", 5L);
        PdsCommonUtils.setPageCache(view.getPageCache(), "ids", 7L);
        // Values put under the same key accumulate into a set.
        assertEquals(Set.of(5L, 7L), PdsCommonUtils.getPageCache(view.getPageCache(), "ids"));

        view.getModel().setValue("pluginname", "no.such.Plugin");
        // The plug-in name must resolve to a loadable class, so an unknown class name fails the
        // check.
        assertFalse(PdsCommonUtils.verifyExtPlugin(view));
        view.getModel().setValue("pluginname", Recorder.class.getName());
        assertTrue(PdsCommonUtils.verifyExtPlugin(view));

        saved("src_purlistf7", "price", new java.math.BigDecimal("5"), "taxprice", java.math.BigDecimal.ONE);
        saved("src_purlistf7", "price", new java.math.BigDecimal("6"));
        // Only rows matching the filter become entry rows. The row with taxprice 1 is skipped, and
        // the row with price 6 is added as the only row.
        PdsCommonUtils.createEntryEntity(parent, "src_purlistf7", new QFilter("taxprice", "=", 0), null, "entryentity");
        assertEquals(6, parent.getModel().getEntryRowEntity("entryentity", 0).getBigDecimal("price").intValue());
        assertEquals(1, parent.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void checksTheSelectionOfTheNamedEntry() {
        FormView view = new FormView("src_project");
        view.getModel().createNewEntryRow("entrymainflow");
        ((EntryGrid) view.getControl("entrymainflow")).selectRows(0, true);
        assertTrue(PdsCommonUtils.isSelectEntry(view, "entrymainflow"));
        view.getModel().createNewEntryRow("entryentity");
        ((EntryGrid) view.getControl("entryentity")).selectRows(0, true);
        ((EntryGrid) view.getControl("entrymainflow")).selectRows(new int[0], -1);
        assertFalse(PdsCommonUtils.isSelectEntry(view, "entrymainflow"));
    }

    @Test
    void tenderViewsFollowTheGivenUserType() {
        RequestContext.getOrCreate().setUserType("1");
        // A tnd app counts as a tender view here. For src, type 3 counts, but type 1 counts only
        // when the last flag is true.
        assertTrue(PdsCommonUtils.isTnd("tnd", "1", false));
        assertTrue(PdsCommonUtils.isTnd("src", "3", false));
        assertFalse(PdsCommonUtils.isTnd("src", "1", false));
        assertTrue(PdsCommonUtils.isTnd("src", "1", true));
    }

    @Test
    void filtersByPurchaseOrgsAndPermissions() {
        try {
            // Registers org 200 under parent org 100 in view type 02.
            OrgUnitServiceHelper.putOrg("02", 100L, 0L);
            OrgUnitServiceHelper.putOrg("02", 200L, 100L);
            RequestContext ctx = RequestContext.getOrCreate();
            ctx.setCurrUserId(9L);
            ctx.setOrgId(200L);
            // The context's current org, 200, is returned as the purchase org.
            assertEquals(200L, PdsCommonUtils.getPurchaseOrg());

            PermissionServiceHelper.setPermOrgs(9L, "src_project", Arrays.asList(100L));
            // The filter limits org to the orgs the user may use on src_project, here only 100, so
            // only the bill named in is loaded.
            QFilter filter = PdsCommonUtils.setOrgFilter("org", "src_project");
            saved("src_project", "name", "in", "org", 100L);
            saved("src_project", "name", "out", "org", 200L);
            assertEquals(1, PdsCommonUtils.loadBillObjsByQFilter("src_project", filter).length);
            assertEquals(1, PdsCommonUtils.loadBillObjsByQFilter("src_project",
                    PdsCommonUtils.setListPermissionFilter("src_project", "src")).length);

            FormView view = new FormView("src_project");
            PdsCommonUtils.setDefaultOrg(view.getModel(), "src_project");
            // While only 100 is permitted, no default org is set. Once 200, the current org, is
            // permitted, it becomes the default.
            assertNull(view.getModel().getValue("org"));
            PermissionServiceHelper.setPermOrgs(9L, "src_project", Arrays.asList(200L));
            PdsCommonUtils.setDefaultOrg(view.getModel(), "src_project");
            assertEquals(200L, ((DynamicObject) view.getModel().getValue("org")).getPkValue());
            PdsCommonUtils.savePurOrg(view.getModel());
            assertEquals(200L, ((DynamicObject) view.getModel().getValue("org")).getPkValue());
            // savePurOrg keeps org when org_tmp is empty and takes org_tmp when it is set.
            view.getModel().setValue("org_tmp", 100L);
            PdsCommonUtils.savePurOrg(view.getModel());
            assertEquals(100L, ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        } finally {
            OrgUnitServiceHelper.clear();
            PermissionServiceHelper.clear();
        }
    }

    @Test
    void adaptsExtensionContexts() {
        DynamicObject bill = saved("src_project", "name", "B");
        ExtPluginContext context = new ExtPluginContext();
        context.setProjectObj(bill);
        context.getParamMap().put("k", "v");
        ExtFilterContext filterContext = PdsCommonUtils.convertExtFilterContext(context);
        // The filter context holds the same bill object and a param map equal to that of the
        // plug-in context.
        assertSame(bill, filterContext.getBillObj());
        assertEquals(Map.of("k", "v"), filterContext.getParamMap());

        ExtPluginContext loading = new ExtPluginContext();
        // A context without a bill loads it by id and entity name.
        assertEquals("B", PdsCommonUtils.getBillObjFromContext(loading, bill.getLong("id"), "src_project")
                .getString("name"));
        // Id 0 causes no load, and the result is the bill the context already holds.
        assertSame(loading.getBillObj(), PdsCommonUtils.getBillObjFromContext(loading, 0L, "src_project"));
    }

    @Test
    void fillsComboListsAndPriceFieldsOfAForm() {
        FormView view = new FormView("pds_fieldmapper");
        // Fills the enable combo with the field keys of pds_fieldmapper, with entry fields written
        // as entry.field.
        PdsCommonUtils.setCombListValue(view, "pds_fieldmapper", "enable");
        List<String> fields = new ArrayList<>();
        ((ComboEdit) view.getControl("enable")).getComboItems().forEach(i -> fields.add(i.getValue()));
        assertTrue(fields.containsAll(Arrays.asList("number", "sourcebill", "entryentity.sourcefield")), fields.toString());

        DynamicObject bizObject = create("bos_entityobject", "number", "pds_fieldmapper");
        // Only operations in the passed set are offered, which leaves the single item audit.
        PdsCommonUtils.setOperateListValue(view, bizObject, "enable", Set.of("audit"));
        assertEquals(1, ((ComboEdit) view.getControl("enable")).getComboItems().size());
        assertEquals("audit", ((ComboEdit) view.getControl("enable")).getComboItems().get(0).getValue());

        FormView quote = new FormView("src_purlistf7");
        // With these arguments, maxprice is hidden, tieredtaxprice is shown, price is locked and
        // taxprice stays editable.
        PdsCommonUtils.setPriceProByTaxType("1", "1", quote, false, true);
        assertFalse(quote.isVisible("maxprice"));
        assertTrue(quote.isVisible("tieredtaxprice"));
        assertFalse(quote.isEnable("price"));
        assertTrue(quote.isEnable("taxprice"));
    }
}
