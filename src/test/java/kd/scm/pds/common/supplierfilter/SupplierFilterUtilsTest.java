/*
 * Exercises SupplierFilterUtils.getSupplierQFilter and its F7 picker helpers. Each test saves
 * suppliers and related records and builds supplier-library schemes. A scheme is a base-data
 * entity, an optional "number like" condition and enabled filter plug-in rows. An optional pick
 * scheme then splits a random count among the schemes by percent. The filter runs on a
 * "pds_invitehelper" view through a SupplierContext. Results are read back as the formal supplier
 * ids the context collects, as the "bd_supplier" ids its ultimate QFilter selects, or as the
 * scheme ids written onto the tool's "scheme" field.
 */
package kd.scm.pds.common.supplierfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.expertfilter.schemefilter.ExpertSchemeContext;
import kd.scm.pds.common.selecttool.SupplierContext;
import kd.scm.pds.common.supplierfilter.category.PdsFilterByPurOrgAndCategory;
import kd.scm.pds.common.supplierfilter.category.PdsFilterBySourceList;
import kd.scm.pds.common.supplierfilter.formalsupplier.PdsFilterBySupplierStatus;
import kd.scm.pds.common.supplierfilter.performance.PdsFilterByPerformance;
import kd.scm.pds.common.supplierfilter.registersupplier.PdsFilterBySupplyProvince;
import kd.scm.pds.common.testsupport.StandInTest;

class SupplierFilterUtilsTest extends StandInTest {

    /**
     * Builds the condition JSON stored on schemes and "pds_extfilter" rows: a single filter row
     * comparing "number" with "like" against the given prefix.
     */
    private static String numberLike(String prefix) {
        return "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"like\",\"value\":[\"" + prefix + "\"]}]}";
    }

    /**
     * Saves an entity-object record whose id, number and name all equal the form id, so a scheme's
     * "basedata" can point at an entity such as "bd_supplier".
     */
    private static DynamicObject entity(String number) {
        return saved("bos_entityobject", "id", number, "number", number, "name", number);
    }

    /** A supplier-library scheme on the base data, "number like prefix" when a prefix is given, with filter plug-ins. */
    private static DynamicObject scheme(String baseData, String prefix, int matchfield, Class<?>... plugins) {
        // The scheme number joins "SS", the prefix and matchfield, e.g. "SSA1" for prefix "A" and
        // matchfield 1. A null prefix gives "SSnull1" and leaves condition_tag null, so that
        // scheme carries no condition.
        DynamicObject scheme = create("src_supplierscheme", "number", "SS" + prefix + matchfield, "basedata",
                entity(baseData), "matchfield", matchfield, "condition_tag", prefix == null ? null : numberLike(prefix));
        for (Class<?> plugin : plugins) {
            // One enabled entry row per plug-in, identified by its fully qualified class name.
            DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
            row.set("pluginname", plugin.getName());
            row.set("entryenable", true);
        }
        return save(scheme);
    }

    private static DynamicObject pick(int sumvalue, DynamicObject... schemes) {
        DynamicObject pick = create("src_supplierpick", "sumvalue", sumvalue);
        for (DynamicObject scheme : schemes) {
            DynamicObject row = pick.getDynamicObjectCollection("entryentity").addNew();
            row.set("scheme", scheme);
            // Integer division: two schemes get 50 each, while three would get 33 each and sum to
            // 99.
            row.set("percent", 100 / schemes.length);
        }
        return save(pick);
    }

    /**
     * Carries the view, the pick scheme (null in one test) and the tool's own data entity, all of
     * which getSupplierQFilter reads.
     */
    private static SupplierContext context(FormView view, DynamicObject pick) {
        SupplierContext context = new SupplierContext();
        context.setView(view);
        context.setPickSchemeObj(pick);
        context.setToolObj(view.getModel().getDataEntity());
        return context;
    }

    /**
     * Turns a filter into the set of "bd_supplier" ids it selects, so the assertions compare ids
     * rather than filter text.
     */
    private static Set<Long> suppliers(QFilter filter) {
        return QueryServiceHelper.query("bd_supplier", "id", filter.toArray()).stream().map(r -> r.getLong("id"))
                .collect(Collectors.toSet());
    }

    /**
     * Callers pass DynamicObject arrays cast to Object[] so that the varargs spread them into
     * single elements.
     */
    private static Set<Long> ids(Object... objs) {
        return java.util.Arrays.stream(objs).map(o -> ((DynamicObject) o).getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Reads the tool's "scheme" multi-value field and takes each row's "fbasedataid_id", the id of
     * a scheme written there.
     */
    private static Set<Long> schemesOnTheTool(FormView view) {
        return ((DynamicObjectCollection) view.getModel().getValue("scheme")).stream()
                .map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toSet());
    }

    @Test
    void pickSchemeSplitsTheRandomCountByPercentAfterTheSchemesFilterPlugins() {
        DynamicObject qualified = saved("bd_supplierstatus", "name", "合格");
        DynamicObject[] a = new DynamicObject[3];
        DynamicObject[] b = new DynamicObject[3];
        // Three qualified suppliers A0..A2 and three suppliers B0..B2 without a status.
        for (int i = 0; i < 3; i++) {
            a[i] = saved("bd_supplier", "number", "A" + i, "supplier_status", qualified);
            b[i] = saved("bd_supplier", "number", "B" + i);
        }
        // A9 matches prefix "A" but has no qualified status, so only the status plug-in on sa
        // keeps it out of the result.
        saved("bd_supplier", "number", "A9");
        DynamicObject sa = scheme("bd_supplier", "A", 1, PdsFilterBySupplierStatus.class, PdsFilterBySupplyProvince.class);
        DynamicObject sb = scheme("bd_supplier", "B", 1);
        FormView view = new FormView("pds_invitehelper");
        SupplierContext context = context(view, pick(100, sa, sb));
        // A random count of 4 at 50 percent each gives 4 * 50 / 100 = 2 suppliers per scheme,
        // which the two count assertions check.
        context.setRandomCount(4);
        context.setAllSupplier(true);
        context.setSupplierStatusIds(List.of(qualified.getLong("id")));
        context.setSupplierStatusNames(List.of("合格"));

        SupplierFilterUtils.getSupplierQFilter(view, context);

        Set<Long> picked = context.getFormalSupplierIds();
        assertEquals(4, picked.size());
        assertEquals(2, picked.stream().filter(ids((Object[]) a)::contains).count());
        assertEquals(2, picked.stream().filter(ids((Object[]) b)::contains).count());
        // Both schemes of the pick scheme are written onto the tool.
        assertEquals(ids(sa, sb), schemesOnTheTool(view));
        // The status plug-in also appends "供应商状态：" followed by the chosen status names to the
        // context's description.
        assertTrue(context.getAllDescription().toString().contains("供应商状态：合格"));
    }

    @Test
    void aSchemeThatFindsNobodyHandsItsShareOnOnlyWhenSplitByPercent() {
        for (int i = 0; i < 3; i++) {
            saved("bd_supplier", "number", "B" + i);
        }
        // No saved supplier matches prefix "Z", so this scheme finds nobody.
        DynamicObject nobody = scheme("bd_supplier", "Z", 1);
        DynamicObject sb = scheme("bd_supplier", "B", 1);
        // The same run with sumvalue 100 and 0 must yield 2 suppliers either way. At 100, 2 * 50 /
        // 100 = 1 per scheme, so sb has to supply the share the empty scheme cannot fill.
        for (int sumvalue : new int[] {100, 0}) {
            FormView view = new FormView("pds_invitehelper");
            SupplierContext context = context(view, pick(sumvalue, nobody, sb));
            context.setRandomCount(2);
            context.setAllSupplier(true);
            SupplierFilterUtils.getSupplierQFilter(view, context);
            assertEquals(2, context.getFormalSupplierIds().size(), "sumvalue " + sumvalue);
        }
    }

    @Test
    void categorySchemeKeepsSuppliersCoveringEveryCategoryAndMapsThemToTheOrgsSupplier() {
        long root = 9100L;
        long company = 9101L;
        long plant = 9102L;
        // Registers company under root and plant under company under the key "02", giving a
        // three-level org chain.
        OrgUnitServiceHelper.putOrg("02", company, root);
        OrgUnitServiceHelper.putOrg("02", plant, company);
        DynamicObject c1 = saved("bd_materialgroup", "number", "C1");
        DynamicObject c2 = saved("bd_materialgroup", "number", "C2");
        DynamicObject material = saved("bd_material", "number", "M", "group", c2);
        DynamicObject old = saved("bd_supplier", "number", "X", "org", 9999L);
        // masterid can be set only after the first save gives old an id, so old becomes its own
        // master at org 9999.
        old.set("masterid", old.getLong("id"));
        save(old);
        // Same number and master as old, but at company, the org directly above plant.
        DynamicObject companys = saved("bd_supplier", "number", "X", "org", company, "masterid", old.getLong("id"));
        DynamicObject partial = saved("bd_supplier", "number", "Y");
        DynamicObject byMaterial = saved("bd_supplier", "number", "Z");
        DynamicObject[] registered = {saved("srm_supplier", "supplier", old), saved("srm_supplier", "supplier", partial),
            saved("srm_supplier", "supplier", byMaterial)};
        // Each triple is {index into registered, category, material}. old supplies C1 and C2,
        // partial only C1, and byMaterial C1 plus material M, whose group is C2.
        Object[][] supplies = {{0, c1, null}, {0, c2, null}, {1, c1, null}, {2, c1, null}, {2, null, material}};
        for (Object[] s : supplies) {
            // Every supply record sits at plant with audit status "1".
            saved("srm_supcategory", "org", plant, "auditstatus", "1", "supplier", registered[(int) s[0]],
                    "category", s[1], "material", s[2]);
        }
        FormView view = new FormView("pds_invitehelper");
        // Tool settings read during filtering, together with "isallcategory"; both are set before
        // the context captures the data entity.
        view.getModel().setValue("orglevel", "1");
        view.getModel().setValue("isallcategory", true);
        SupplierContext context = context(view, pick(0, scheme("srm_supcategory", null, 1,
                PdsFilterByPurOrgAndCategory.class)));
        context.setPurorgIds(List.of(plant));
        context.setCategoryIds(List.of(c1.getLong("id"), c2.getLong("id")));
        context.setPurlistIds(List.of(material.getLong("id")));

        SupplierFilterUtils.getSupplierQFilter(view, context);

        // partial, which has no C2 record, is dropped. old is not returned itself: companys, which
        // shares its master at the org above plant, is returned in its place, next to byMaterial.
        assertEquals(ids(companys, byMaterial), suppliers(context.getUltimateQFilter()));
    }

    @Test
    void sourceListSchemeByPurchaseListKeepsSuppliersOfEveryListedMaterial() {
        // A single org 9100 under 9000; the source lists sit at 9100.
        OrgUnitServiceHelper.putOrg("02", 9100L, 9000L);
        DynamicObject m1 = saved("bd_material", "number", "M1");
        DynamicObject m2 = saved("bd_material", "number", "M2");
        DynamicObject full = saved("bd_supplier", "number", "P");
        // Each row is a supplier followed by its materials: P lists M1 and M2, Q lists only M1.
        DynamicObject[][] lists = {{full, m1, m2}, {saved("bd_supplier", "number", "Q"), m1}};
        for (DynamicObject[] list : lists) {
            DynamicObject sourceList = create("pm_sourcelist", "org", 9100L, "supplier", list[0]);
            for (int i = 1; i < list.length; i++) {
                DynamicObject row = sourceList.getDynamicObjectCollection("entryentity").addNew();
                row.set("materialmasterid", list[i]);
                // Every list row gets frozen status "A".
                row.set("frozenstatus", "A");
            }
            save(sourceList);
        }
        FormView view = new FormView("pds_invitehelper");
        view.getModel().setValue("orglevel", "1");
        view.getModel().setValue("isallcategory", true);
        // By purchase list with M1 and M2 chosen, only P lists both, so only P is expected.
        // Category C appears on no list.
        view.getModel().setValue("isbypurlist", true);
        SupplierContext context = context(view, pick(0, scheme("pm_sourcelist", null, 1, PdsFilterBySourceList.class)));
        context.setPurorgIds(List.of(9100L));
        context.setCategoryIds(List.of(saved("bd_materialgroup", "number", "C").getLong("id")));
        context.setPurlistIds(List.of(m1.getLong("id"), m2.getLong("id")));

        SupplierFilterUtils.getSupplierQFilter(view, context);

        assertEquals(ids(full), suppliers(context.getUltimateQFilter()));
    }

    @Test
    void performanceSchemeKeepsSuppliersOfThePickedGrades() {
        // Grades are "pds_extdata" records. G1 has grade A, G2 grade B and G3 none, so choosing A
        // keeps only G1.
        DynamicObject gradeA = saved("pds_extdata", "name", "A");
        DynamicObject graded = saved("bd_supplier", "number", "G1", "auditgrade", gradeA);
        saved("bd_supplier", "number", "G2", "auditgrade", saved("pds_extdata", "name", "B"));
        saved("bd_supplier", "number", "G3");
        FormView view = new FormView("pds_invitehelper");
        SupplierContext context = context(view, pick(0, scheme("bd_supplier", null, 1, PdsFilterByPerformance.class)));
        context.setPerformanceIds(List.of(gradeA.getLong("id")));
        context.setPerformanceNames(List.of("A"));

        SupplierFilterUtils.getSupplierQFilter(view, context);

        assertEquals(ids(graded), suppliers(context.getUltimateQFilter()));
        // The performance plug-in appends "绩效等级：" followed by the chosen grade names to the
        // description.
        assertTrue(context.getAllDescription().toString().contains("绩效等级：A"));
    }

    @Test
    void withoutPickSchemeTheBestMatchingSchemeOfEachBaseDataApplies() {
        // An audited, enabled "pds_extfilter" numbered "ISupplierScheme" on "src_supplierscheme"
        // with the condition enable = "1". The disabled scheme below fails that condition.
        saved("pds_extfilter", "number", "ISupplierScheme", "status", "C", "enable", "1", "basedata",
                entity("src_supplierscheme"), "condition_tag",
                "{\"filterRow\":[{\"fieldName\":\"enable\",\"compareType\":\"=\",\"value\":[\"1\"]}]}");
        saved("bd_supplier", "number", "A1");
        DynamicObject b1 = saved("bd_supplier", "number", "B1");
        // weaker (prefix "A", matchfield 1) is the only scheme given the "isautoquerySup"
        // parameter with value "1"; isAutoQueryAndShow is expected to report true.
        DynamicObject weaker = scheme("bd_supplier", "A", 1);
        DynamicObject para = weaker.getDynamicObjectCollection("entryentity_para").addNew();
        para.set("parameter", saved("pds_extdata", "number", "isautoquerySup"));
        para.set("paramvalue", "1");
        save(weaker);
        // Among the enabled schemes, best has the higher matchfield (2 against 1) and is the one
        // expected to apply, so only B1 is found and only best is written onto the tool.
        DynamicObject best = scheme("bd_supplier", "B", 2);
        DynamicObject disabled = scheme("bd_supplier", "A", 3);
        disabled.set("enable", "0");
        save(disabled);
        FormView view = new FormView("pds_invitehelper");
        // A null pick scheme leaves getSupplierQFilter to choose the schemes itself.
        SupplierContext context = context(view, null);

        assertTrue(SupplierFilterUtils.isAutoQueryAndShow(context));
        SupplierFilterUtils.getSupplierQFilter(view, context);

        assertEquals(ids(b1), suppliers(context.getUltimateQFilter()));
        assertEquals(ids(best), schemesOnTheTool(view));
    }

    @Test
    void f7HelpersFilterAndOrderThePickerList() {
        DynamicObject s1 = saved("bd_supplier", "number", "S1");
        DynamicObject x1 = saved("bd_supplier", "number", "X1");
        DynamicObject s2 = saved("bd_supplier", "number", "S2", "supplier_status",
                saved("bd_supplierstatus", "number", "TCGYS"));
        // An audited, enabled picker filter "SUPF7" on "bd_supplier" with number like "S" and
        // order "number desc".
        saved("pds_extfilter", "number", "SUPF7", "basedata", entity("bd_supplier"), "condition_tag",
                numberLike("S"), "orderby", "number desc", "status", "C", "enable", "1");
        DynamicObject project = saved("src_project");
        ListShowParameter list = new ListShowParameter();
        SupplierFilterUtils.setSupplierF7Filter(new BeforeF7SelectEvent(this, 0, list), project, "SUPF7", null);
        // s1 and s2 match "S" and x1 does not. s2 is kept here even though its status is numbered
        // "TCGYS".
        assertEquals(ids(s1, s2), suppliers(list.getListFilterParameter().getFilter()));
        assertEquals("number desc", list.getListFilterParameter().getOrderBy());

        ListShowParameter none = new ListShowParameter();
        // An unknown number leaves the filter null, but with "ismustinput" true it sets a filter
        // that selects no supplier and the order "createtime desc,number".
        SupplierFilterUtils.setSupplierF7Filter(new BeforeF7SelectEvent(this, 0, none), project, "NONE", null);
        assertNull(none.getListFilterParameter().getFilter());
        Map<String, Object> mustInput = new HashMap<>();
        mustInput.put("ismustinput", true);
        SupplierFilterUtils.setSupplierF7Filter(new BeforeF7SelectEvent(this, 0, none), project, "NONE", mustInput);
        assertTrue(suppliers(none.getListFilterParameter().getFilter()).isEmpty());
        assertEquals("createtime desc,number", none.getListFilterParameter().getOrderBy());

        ListShowParameter all = new ListShowParameter();
        // Besides the custom param "setSupStatusShowAll", the show-all filter keeps s1 and x1 and
        // drops s2, whose status is numbered "TCGYS".
        SupplierFilterUtils.addShowAllSupFilter(new BeforeF7SelectEvent(this, 0, all));
        assertEquals("true", all.getCustomParam("setSupStatusShowAll"));
        assertEquals(ids(s1, x1), suppliers(all.getListFilterParameter().getFilter()));

        // Each pair is an invitetype value and the expected result: "4" gives "bd_supplier", "5"
        // gives "srm_supplier" and "3" gives null.
        for (String[] type : new String[][] {{"4", "bd_supplier"}, {"5", "srm_supplier"}, {"3", null}}) {
            ParamUtil.setParam("0DUM2+6E41IA", "invitetype", type[0]);
            assertEquals(type[1], SupplierFilterUtils.inviteSupplierType());
        }

        // Builds a three-level chain of views: the project bill page, a "src_scorertask" component
        // shown from it, and the tool shown from that component. setProjectObj has to climb from
        // the tool to the project's object.
        BillShowParameter projectPage = new BillShowParameter();
        projectPage.setFormId("src_project");
        projectPage.setPkId(project.getPkValue());
        BillView projectView = new BillView(projectPage);
        FormShowParameter component = new FormShowParameter();
        component.setFormId("src_scorertask");
        projectView.showForm(component);
        FormShowParameter tool = new FormShowParameter();
        tool.setFormId("pds_invitehelper");
        projectView.getView(component.getPageId()).showForm(tool);
        ExpertSchemeContext context = new ExpertSchemeContext();
        context.setView(projectView.getView(component.getPageId()).getView(tool.getPageId()));
        SupplierFilterUtils.setProjectObj(context);
        assertEquals(project.getPkValue(), context.getProjectObj().getPkValue());
    }
}
