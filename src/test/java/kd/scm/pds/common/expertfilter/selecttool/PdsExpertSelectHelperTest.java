/*
 * Tests the expert-pick helper end to end: each test saves source types, a project, experts and
 * expert schemes, opens the pick form under a project bill view, attaches the helper as a plugin
 * and calls its event methods directly. Schemes are saved as `src_expertscheme` rows whose plugin
 * rows name the filter classes to apply. `schemesBySourceType` saves the `IExpertScheme` ext
 * filter so that a scheme is chosen by the project's source type. The init model and init context
 * services must be registered before `open`, and the first test also registers the return-data and
 * log services that confirm and close use.
 */
package kd.scm.pds.common.expertfilter.selecttool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.expertfilter.expertfilter.PdsExpertFilterByAptitudeDueDate;
import kd.scm.pds.common.expertfilter.expertfilter.PdsExpertFilterByExpertLevel;
import kd.scm.pds.common.expertfilter.expertfilter.PdsExpertFilterByExpertOrg;
import kd.scm.pds.common.expertfilter.expertfilter.PdsExpertFilterByExpertType;
import kd.scm.pds.common.expertfilter.expertfilter.PdsExpertFilterByExpertTypes;
import kd.scm.pds.common.expertfilter.expertfilter.PdsExpertFilterByInvalidExpert;
import kd.scm.pds.common.expertfilter.schemefilter.ExpertSchemeSourceType;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsExpertSelectHelperTest extends StandInTest {

    /**
     * Appends an enabled row that stores the plugin's class name to the scheme's `entryentity`;
     * these rows are how the tests attach filters to a scheme or an ext filter.
     */
    static void plugin(DynamicObject scheme, Class<?> plugin) {
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("pluginname", plugin.getName());
        row.set("entryenable", true);
    }

    /** An expert scheme for a source type; with a condition on the expert number unless null. */
    static DynamicObject scheme(String number, DynamicObject sourceType, String condition) {
        // A null condition leaves `condition_tag` empty, so only the plugin rows narrow the
        // experts; `basedata` points at the `src_expert` entity, so the scheme's query runs over
        // experts.
        DynamicObject scheme = create("src_expertscheme", "number", number, "condition_tag", condition,
                "basedata", saved("bos_entityobject", "number", "src_expert", "name", "Expert"));
        scheme.getDynamicObjectCollection("sourcetype").addNew().set("fbasedataid", sourceType);
        // Every scheme made here drops experts whose aptitude has ended, while an aptitude without
        // an end date passes.
        plugin(scheme, PdsExpertFilterByAptitudeDueDate.class);
        // The tests read the picked rows right after `afterCreateNewData` without a refresh, so
        // every scheme made here carries the `isautoquery` parameter with value "1".
        DynamicObject para = scheme.getDynamicObjectCollection("entryentity_para").addNew();
        para.set("parameter", saved("pds_extdata", "number", "isautoquery"));
        para.set("paramvalue", "1");
        return save(scheme);
    }

    /** The expert schemes are chosen by the project's source type. */
    static void schemesBySourceType() {
        // Saved with status "C" and enable "1", and given the source-type plugin; in the first
        // test it picks S1 (type A, the project's type) over S2 (type B).
        DynamicObject bySource = create("pds_extfilter", "number", "IExpertScheme", "status", "C", "enable", "1");
        plugin(bySource, ExpertSchemeSourceType.class);
        save(bySource);
    }

    /**
     * Each expert gets its own user, numbered like the expert, and one aptitude row ending at
     * `aptitudeTo`; null means the aptitude has no end date.
     */
    static long expert(String number, Date aptitudeTo) {
        DynamicObject expert = create("src_expert", "number", number, "user", saved("bos_user", "number", number));
        expert.getDynamicObjectCollection("entry_aptitude").addNew().set("dateto", aptitudeTo);
        return save(expert).getLong("id");
    }

    /**
     * Builds a chain of views: the project bill view opens `src_scorertask`, and that view opens
     * `pds_selectexpert` with the project id as the custom parameter "project". The pick form's
     * parent is therefore the component view, not the bill, and the innermost view is returned.
     */
    static FormView open(long projectId) {
        BillShowParameter projectParameter = new BillShowParameter();
        projectParameter.setFormId("src_project");
        projectParameter.setPkId(projectId);
        BillView projectView = new BillView(projectParameter);
        FormShowParameter component = new FormShowParameter();
        component.setFormId("src_scorertask");
        projectView.showForm(component);
        FormShowParameter pick = new FormShowParameter();
        pick.setFormId("pds_selectexpert");
        Map<String, Object> params = new HashMap<>();
        params.put("project", projectId);
        pick.setCustomParams(params);
        projectView.getView(component.getPageId()).showForm(pick);
        return (FormView) projectView.getView(pick.getPageId());
    }

    static void operate(PdsExpertSelectHelper helper, FormView view, String opKey) {
        // Calls `beforeDoOperation` directly with the operation key and the view, without running
        // it through the view's own dispatch.
        helper.beforeDoOperation(new BeforeDoOperationEventArgs(new FormOperate(opKey, view, OperateOption.create())));
    }

    @Test
    void picksExpertsOfTheMatchingSchemeReturnsAndLogsThem() {
        DynamicObject typeA = saved("pds_sourcetype", "number", "A");
        DynamicObject typeB = saved("pds_sourcetype", "number", "B");
        long project = saved("src_project", "name", "P", "sourcetype", typeA).getLong("id");
        // 86,400,000 ms is one day: E1's aptitude ends tomorrow and is kept, E2's ended yesterday
        // and is dropped, E3 has no end date and is kept, and X9 fails S1's condition that the
        // number is like "E". The expected pick is therefore {E1, E3}.
        long e1 = expert("E1", new Date(System.currentTimeMillis() + 86_400_000L));
        expert("E2", new Date(System.currentTimeMillis() - 86_400_000L));
        long e3 = expert("E3", null);
        expert("X9", null);
        scheme("S1", typeA, "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"like\",\"value\":[\"E\"]}]}");
        scheme("S2", typeB, null);
        schemesBySourceType();
        register("IPdsExpertInitModel", PdsExpertInitModel.class, 1);
        register("IPdsExpertInitContext", PdsExpertInitContext.class, 1);
        register("IPdsExpertReturnData", PdsExpertReturnData.class, 1);
        // The return-data service is registered twice, with orders 1 and 2, so that on confirm one
        // registration returns the invited users and the other records un-invited experts.
        register("IPdsExpertReturnData", PdsRecordUnInviteExpert.class, 2);
        register("PdsExpertRecordLog", PdsExpertRecordLog.class, 1);
        FormView view = open(project);
        PdsExpertSelectHelper helper = new PdsExpertSelectHelper();
        view.addPlugin(helper);

        helper.afterCreateNewData(new EventObject(view));
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(Set.of(e1, e3), rows.stream().map(r -> r.getLong("expert.id")).collect(Collectors.toSet()));
        // The first pick sets `turns` to 1, and the confirm message reports the two experts found.
        assertEquals(1, view.getModel().getValue("turns"));
        assertEquals("抽取到 2 个专家", view.getConfirms().get(0).message());

        DynamicObject e3Row = rows.stream().filter(r -> r.getLong("expert.id") == e3).findFirst().get();
        // Un-inviting E3 means confirm returns only E1's user id under "expertuser" and writes E3
        // to `src_invalidexpert` for the project.
        e3Row.set("isinvite", false);
        operate(helper, view, "confirm");
        Map<String, Object> returned = (Map<String, Object>) view.getReturnData();
        long e1User = BusinessDataServiceHelper.loadSingle(e1, "src_expert").getLong("user.id");
        assertEquals(List.of(e1User), returned.get("expertuser"));
        assertEquals(e3, QueryServiceHelper.queryOne("src_invalidexpert", "expert",
                new QFilter("project", "=", project).toArray()).getLong("expert"));

        // Closing the view writes the `pds_expselectlog` row. Its billstatus is "C" and it holds
        // both picked experts, including E3, which was not invited.
        view.close();
        DynamicObject log = BusinessDataServiceHelper.loadSingle("pds_expselectlog", "billstatus,turns,entryentity.expert",
                new QFilter("project", "=", project).toArray());
        assertEquals("C", log.getString("billstatus"));
        assertEquals(List.of(e1, e3), log.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getLong("expert.id")).sorted().collect(Collectors.toList()));
        assertTrue(view.isClosed());
    }

    @Test
    void schemeWithoutSavedConditionPicksByItsPluginsOnly() {
        DynamicObject typeA = saved("pds_sourcetype", "number", "A");
        long project = saved("src_project", "name", "P", "sourcetype", typeA).getLong("id");
        long e1 = expert("E1", null);
        expert("E2", new Date(System.currentTimeMillis() - 86_400_000L));
        long x9 = expert("X9", null);
        scheme("S1", typeA, null);
        schemesBySourceType();
        register("IPdsExpertInitModel", PdsExpertInitModel.class, 1);
        register("IPdsExpertInitContext", PdsExpertInitContext.class, 1);
        FormView view = open(project);
        PdsExpertSelectHelper helper = new PdsExpertSelectHelper();
        view.addPlugin(helper);

        helper.afterCreateNewData(new EventObject(view));
        assertEquals(Set.of(e1, x9), view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getLong("expert.id")).collect(Collectors.toSet()));
    }

    /**
     * Overload for the refresh test; it sets the single-value `expertlevel`, `org` and
     * `experttype` fields and adds one row to the multi-value `experttypes`.
     */
    static long expert(String number, DynamicObject level, DynamicObject org, DynamicObject type, DynamicObject types) {
        DynamicObject expert = create("src_expert", "number", number, "expertlevel", level, "org", org, "experttype", type);
        expert.getDynamicObjectCollection("experttypes").addNew().set("fbasedataid", types);
        return save(expert).getLong("id");
    }

    @Test
    void refreshPicksByTheFormConditionsAndFoldsLongIdLists() {
        DynamicObject typeA = saved("pds_sourcetype", "number", "A");
        long project = saved("src_project", "name", "P", "sourcetype", typeA).getLong("id");
        DynamicObject level = saved("pds_extdata", "name", "L1");
        DynamicObject kind = saved("pds_extdata", "name", "T1");
        DynamicObject other = saved("pds_extdata", "name", "X");
        DynamicObject org = saved("bos_org", "name", "O1");
        long good = expert("G", level, org, kind, kind);
        expert("L", other, org, kind, kind);
        expert("O", level, saved("bos_org", "name", "O2"), kind, kind);
        expert("T", level, org, other, kind);
        expert("TS", level, org, kind, other);
        for (int i = 0; i < 7; i++) {
            saved("src_invalidexpert", "project", project, "expert", expert("I" + i, level, org, kind, kind));
        }
        // This scheme has no condition, no aptitude plugin and no `isautoquery` parameter; it uses
        // only the five form-driven filters attached below.
        DynamicObject scheme = create("src_expertscheme", "number", "S1",
                "basedata", saved("bos_entityobject", "number", "src_expert", "name", "Expert"));
        scheme.getDynamicObjectCollection("sourcetype").addNew().set("fbasedataid", typeA);
        for (Class<?> filter : List.of(PdsExpertFilterByExpertLevel.class, PdsExpertFilterByExpertOrg.class,
                PdsExpertFilterByExpertType.class, PdsExpertFilterByExpertTypes.class, PdsExpertFilterByInvalidExpert.class)) {
            plugin(scheme, filter);
        }
        save(scheme);
        schemesBySourceType();
        register("IPdsExpertInitModel", PdsExpertInitModel.class, 1);
        register("IPdsExpertInitContext", PdsExpertInitContext.class, 1);
        FormView view = open(project);
        PdsExpertSelectHelper helper = new PdsExpertSelectHelper();
        view.addPlugin(helper);
        // Called before the fields are set so that the model is initialised. The refresh below is
        // what applies the conditions.
        helper.afterCreateNewData(new EventObject(view));

        // Multi-select fields take arrays of primary keys.
        view.getModel().setValue("expertlevel", new Object[] {level.getPkValue()});
        view.getModel().setValue("expertorg", new Object[] {org.getPkValue()});
        view.getModel().setValue("experttype", new Object[] {kind.getPkValue()});
        view.getModel().setValue("experttypes", new Object[] {kind.getPkValue()});
        view.getModel().setValue("invalid", true);
        operate(helper, view, "refresh");
        assertEquals(List.of(good), view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getLong("expert.id")).collect(Collectors.toList()));
        String detail = view.getConfirms().get(0).detail();
        assertTrue(detail.contains("专家级别：L1") && detail.contains("所属组织：O1"), detail);
        // The detail names the chosen level and org by their names, and folds the seven invalid
        // ids to the first three, "...", and the last, followed by a bracketed total of 7.
        assertTrue(detail.matches("(?s).*id not in \\(\\d+,\\d+,\\d+,\\.\\.\\.,\\d+ \\[共7项\\]\\).*"), detail);
    }

    @Test
    void expertsTiedToInvitedSuppliersAreExcluded() {
        // The project has no source type; these utilities are called directly with an
        // `ExpertContext` that holds only the project id.
        long project = saved("src_project", "name", "P").getLong("id");
        DynamicObject acme = saved("bd_supplier", "number", "S1", "name", "Acme");
        saved("src_supplierinvite", "billid", project, "supplier", acme);
        DynamicObject listed = create("src_expert", "number", "E1", "user", saved("bos_user", "number", "u1"));
        listed.getDynamicObjectCollection("entrysupplier").addNew().set("supplier", acme);
        save(listed);
        // E1 is excluded because its supplier rows name the invited supplier, and E2 because its
        // `office` text equals that supplier's name, "Acme". E3's office, "Other", matches
        // nothing.
        DynamicObject office = saved("src_expert", "number", "E2", "office", "Acme", "user", saved("bos_user", "number", "u2"));
        saved("src_expert", "number", "E3", "office", "Other", "user", saved("bos_user", "number", "u3"));
        ExpertContext context = new ExpertContext();
        context.setProjectId(project);

        assertEquals(Set.of(listed.getLong("id"), office.getLong("id")), PdsExpertSelectUtils.getExcludedExpertIds(context));
        assertEquals(Set.of(listed.getLong("user.id"), office.getLong("user.id")),
                PdsExpertSelectUtils.getExcludedUserIds(context));
    }
}
