/*
 * Tests PdsCompTplServiceImpl, which lays out a bill's component forms from a pds_tplconfig
 * template and keeps them in step with the bill. TplBillPlugin forwards each host event to the
 * service with a new PdsCompTplContext made of the view, model and page cache. In the page cache,
 * each component form id and each tab page key maps to a child page id, which comp uses to fetch a
 * component view. The tests cover tab and tiled layouts, save and submit reaching the components,
 * closing with changed components, the config operations, print options, refresh and threaded
 * loading.
 */
package kd.scm.pds.common.comptpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsCompTplServiceImplTest extends StandInTest {

    /** Plays the apps' bill plug-in: builds the context from its view and calls the service in the host's order. */
    public static class TplBillPlugin extends AbstractBillPlugIn {
        /**
         * Every event builds a new context, so event args from one call are never visible to the
         * next.
         */
        final IPdsCompTplService service = new PdsCompTplServiceImpl();

        PdsCompTplContext context() {
            PdsCompTplContext ctx = new PdsCompTplContext();
            ctx.setView(getView());
            ctx.setModel(getModel());
            ctx.setCache(getPageCache());
            return ctx;
        }

        @Override
        public void beforeBindData(EventObject e) {
            service.beforeBindData(context());
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            PdsCompTplContext ctx = context();
            ctx.setPropertyChangeArgs(e);
            service.propertyChanged(ctx);
        }

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            PdsCompTplContext ctx = context();
            ctx.setBeforeDoOperationEventArgs(args);
            service.beforeDoOperation(ctx);
        }

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            PdsCompTplContext ctx = context();
            ctx.setAfterDoOperationEventArgs(args);
            service.afterDoOperation(ctx);
        }

        @Override
        public void beforeClosed(BeforeClosedEvent evt) {
            PdsCompTplContext ctx = context();
            ctx.setBeforeCloseEvent(evt);
            service.beforeClose(ctx);
        }
    }

    /**
     * With no keys the template holds test_comp1 and test_comp2. test_comp1 gets the first name
     * and any other key gets the second; all are shown, and showtype 1 means the tab layout.
     */
    static DynamicObject template(String... keys) {
        DynamicObject tpl = create("pds_tplconfig", "number", "TPL1", "showtype", "1");
        DynamicObjectCollection comps = tpl.getDynamicObjectCollection("compentry");
        for (String key : keys.length == 0 ? new String[] {"test_comp1", "test_comp2"} : keys) {
            DynamicObject row = comps.addNew();
            row.set("bizobject", key);
            row.set("compname", key.equals("test_comp1") ? "报价" : "附件");
            row.set("isshowcomp", true);
        }
        return save(tpl);
    }

    static BillView open(TplBillPlugin plugin) {
        BillView view = new BillView("test_tplbill");
        view.addPlugin(plugin);
        return view;
    }

    static BillView comp(BillView view, String key) {
        return (BillView) view.getView(view.getPageCache().get(key));
    }

    @Test
    void choosingATemplateShowsItsComponentsInTabs() {
        DynamicObject tpl = template();
        BillView view = open(new TplBillPlugin());

        // Setting the template field alone triggers the layout through propertyChanged. It
        // produces one tab page per component in template order, one tplentry row each, and the
        // first component's name as the tab title. Unused tab pages stay hidden.
        view.getModel().setValue("template", tpl);

        List<String> shown = new ArrayList<>();
        for (FormShowParameter p : view.getShownForms()) {
            shown.add(p.getFormId() + "@" + p.getOpenStyle().getTargetKey());
        }
        assertEquals(List.of("test_comp1@tabpageap0", "test_comp2@tabpageap1"), shown);
        assertEquals(2, view.getModel().getEntryEntity("tplentry").size());
        assertEquals("报价", ((TabPage) view.getControl("tabpageap0")).getText().toString());
        assertEquals("tabpageap0", ((Tab) view.getControl("tabap")).getCurrentTab());
        assertNotNull(comp(view, "test_comp2"));
        assertTrue(view.isVisible("tabpageap1"));
        assertFalse(view.isVisible("tabpageap2"));

        // Reopening the saved bill runs beforeBindData, which shows both components again without
        // the template field being set.
        DynamicObject bill = save(view.getModel().getDataEntity());
        BillShowParameter param = new BillShowParameter();
        param.setFormId("test_tplbill");
        param.setPkId(bill.getPkValue());
        BillView reopened = new BillView(param);
        reopened.addPlugin(new TplBillPlugin());
        reopened.loadData();
        assertEquals(2, reopened.getShownForms().size());
        assertNotNull(reopened.getModel().getValue("creator"));
    }

    @Test
    void saveCascadesToComponentsAndReloadsThemWithTheirStoredData() {
        BillView view = open(new TplBillPlugin());
        view.getModel().setValue("template", template());
        // The component field is changed before saving so the test can check that the save stores
        // component data.
        comp(view, "test_comp1").getModel().setValue("note", "n1");

        // Saving the bill saves each component, with parentid set to the bill id and entitykey and
        // pentitykey set to the component's and the bill's form ids.
        assertTrue(view.invokeOperation("save").isSuccess());

        Object billId = view.getModel().getDataEntity().getPkValue();
        DynamicObject stored = QueryServiceHelper.queryOne("test_comp1", "id,note,parentid,entitykey,pentitykey", null);
        assertEquals("n1", stored.getString("note"));
        assertEquals(String.valueOf(billId), stored.getString("parentid"));
        assertEquals("test_comp1|test_tplbill", stored.getString("entitykey") + "|" + stored.getString("pentitykey"));
        assertEquals(billId, view.getModel().getDataEntity().get("parentid"));
        // After saving, the components are reopened with their stored pk. The second-to-last shown
        // form is the reload of test_comp1, which comes before test_comp2.
        BillShowParameter reloaded = (BillShowParameter) view.getShownForms().get(view.getShownForms().size() - 2);
        assertEquals(stored.get("id"), reloaded.getPkId());
    }

    @Test
    void aFailingComponentCancelsTheBillOperationAndReloadsTheOthers() {
        BillView view = open(new TplBillPlugin());
        view.getModel().setValue("template", template());
        view.invokeOperation("save");
        DynamicObject comp2 = BusinessDataServiceHelper.loadSingle(
                QueryServiceHelper.queryOne("test_comp2", "id", null).get("id"), "test_comp2");
        // The stored status C on test_comp2 is what makes that component fail during submit.
        comp2.set("billstatus", "C");
        save(comp2);
        int before = view.getShownForms().size();

        // The bill stays in status A and only test_comp1 is reopened. The notice names the failing
        // component by its compname, and that component's tab becomes current.
        assertFalse(view.invokeOperation("submit").isSuccess());

        assertEquals("A", view.getModel().getValue("billstatus"));
        assertEquals(List.of("test_comp1"), List.of(view.getShownForms().get(before).getFormId()));
        assertTrue(view.getNotices().get(view.getNotices().size() - 1).message().contains("附件"));
        assertEquals("tabpageap1", ((Tab) view.getControl("tabap")).getCurrentTab());
    }

    @Test
    void closeWithChangedComponentsAsksFirstAndConfigOpensTheComponentsConfig() {
        BillView view = open(new TplBillPlugin());
        view.getModel().setValue("template", template());
        // The bill's own changed flag is cleared, so only the component change can trigger the
        // confirm.
        view.getModel().setDataChanged(false);
        IFormView comp1 = comp(view, "test_comp1");
        comp1.getModel().setValue("note", "changed");

        view.close();

        assertFalse(view.isClosed());
        // The close is held back, and the confirm lists each changed component as its name
        // followed by an arrow.
        assertTrue(view.getConfirms().get(0).detail().contains("报价->"), view.getConfirms().get(0).detail());

        view.invokeOperation("querycompconfig");
        // Without a page config on the component, querycompconfig only posts a notice. Once
        // comppageconfig is set it opens pds_compconfig, and defaultvalueconfig opens
        // pds_defaultconfig in the same way.
        assertTrue(view.getNotices().get(view.getNotices().size() - 1).message().length() > 0);
        DynamicObject cfg = saved("pds_compconfig", "number", "C1");
        comp1.getModel().setValue("comppageconfig", cfg);
        view.invokeOperation("querycompconfig");
        FormShowParameter opened = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("pds_compconfig", opened.getFormId());
        comp1.getModel().setValue("defaultvalueconfig", saved("pds_defaultconfig", "number", "D1"));
        view.invokeOperation("defaultvalueconfig");
        assertEquals("pds_defaultconfig", view.getShownForms().get(view.getShownForms().size() - 1).getFormId());
    }

    @Test
    void tiledTemplateUsesContainersTheSupplierLayoutAndLoadsHiddenComponentsUnseen() {
        DynamicObject tpl = template();
        // Showtype 2 places components into compcontainer keys instead of tabs, and test_comp2 is
        // marked as not shown.
        tpl.set("showtype", "2");
        tpl.getDynamicObjectCollection("compentry").get(1).set("isshowcomp", false);
        DynamicObject layout = tpl.getDynamicObjectCollection("layoutentry").addNew();
        layout.set("layoutcomp", saved("pds_compreg", "bizobject", saved("bos_entityobject", "number", "test_comp1")));
        layout.set("layoutpur", saved("bos_entityobject", "number", "test_comp1"));
        layout.set("layoutsup", saved("bos_entityobject", "number", "test_comp3"));
        save(tpl);
        // User type 3 makes the layout entry choose layoutsup, so test_comp3 replaces test_comp1
        // in container 0.
        RequestContext.get().setUserType("3");
        BillView view = open(new TplBillPlugin());

        view.getModel().setValue("template", tpl);

        List<String> shown = new ArrayList<>();
        for (FormShowParameter p : view.getShownForms()) {
            shown.add(p.getFormId() + "@" + p.getOpenStyle().getTargetKey());
        }
        assertEquals(List.of("test_comp3@compcontainer0", "test_comp2@compcontainer1"), shown);
        assertFalse(view.isVisible("pl_componentinfo"));
        assertTrue(view.isVisible("compcontainer0"));
        assertFalse(view.isVisible("compcontainer1"));
        // The hidden component still loads, into an invisible container, and receives an action.
        // querycompconfig is refused in tiled mode with a notice.
        assertEquals(List.of(view.getPageCache().get("test_comp2")), view.getSentActionPageIds());
        view.invokeOperation("querycompconfig");
        assertEquals("组件平铺展示不支持查看。", view.getNotices().get(view.getNotices().size() - 1).message());
    }

    @Test
    void printPassesTheRefQueryCountAndRefreshKeepsTheCurrentComponentTab() {
        // The printrefquerycount parameter, 50, reaches the print option as the REF_QUERY_COUNT
        // entry of the extParam JSON, written as a string.
        ParamUtil.setParam("0DUM2+6E41IA", "printrefquerycount", 50);
        TplBillPlugin plugin = new TplBillPlugin();
        BillView view = open(plugin);
        view.getModel().setValue("template", template());
        OperateOption option = OperateOption.create();

        view.invokeOperation("print", option);

        assertEquals("{\"REF_QUERY_COUNT\":\"50\"}", option.getVariableValue("extParam"));
        Tab tab = view.getControl("tabap");
        // A refresh followed by beforeBindData must keep the tab the user chose, and that tab page
        // key must still map to its component's page id.
        tab.activeTab("tabpageap1");
        view.invokeOperation("refresh");
        plugin.beforeBindData(new EventObject(view));
        assertEquals("tabpageap1", tab.getCurrentTab());
        assertEquals(view.getPageCache().get("test_comp2"), view.getPageCache().get("tabpageap1"));
    }

    @Test
    void threeOrMoreComponentsLoadOnWorkerThreadsWhenConfigured() {
        // This parameter row switches on threaded loading for three or more components. The result
        // must match sequential loading: every component view is present, tab pages are mapped in
        // template order, and the first tab is current.
        saved("pur_updateparamconfig", "paramkey", "isLoadCompDataByThread", "paramvalue", "Y");
        BillView view = open(new TplBillPlugin());

        view.getModel().setValue("template", template("test_comp1", "test_comp2", "test_comp3"));

        List<String> shown = new ArrayList<>();
        for (String key : List.of("test_comp1", "test_comp2", "test_comp3")) {
            shown.add(comp(view, key).getEntityId());
        }
        assertEquals(List.of("test_comp1", "test_comp2", "test_comp3"), shown);
        assertEquals(3, view.getShownForms().size());
        assertEquals(view.getPageCache().get("test_comp3"), view.getPageCache().get("tabpageap2"));
        assertEquals("附件", ((TabPage) view.getControl("tabpageap2")).getText().toString());
        assertEquals("tabpageap0", ((Tab) view.getControl("tabap")).getCurrentTab());
    }
}
