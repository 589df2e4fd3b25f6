/*
 * Checks which other spread configs a report may switch to, and which config a bill opens with,
 * when an app narrows the choice with a pds_spreadconfig_filter plug-in. The test registers
 * SheetsOfProject as an enabled pds_extfilter scheme, stores four configs, keeps a project in the
 * view's data-source context, then queries the switch and lookup utilities.
 */
package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;

class PdsSpreadViewSwitchUtilsTest extends SpreadFixture {

    /** An app's pds_spreadconfig_filter plug-in: the sheets of the bill whose number starts with the project's name. */
    public static class SheetsOfProject implements IExtFilterPlugin<ExtFilterContext> {
        @Override
        public Map<String, Object> getQFilter(ExtFilterContext context) {
            // Keeps only configs of the same business object whose number starts with the bill
            // object's bidname: for P1 the pattern is P1%, which matches P1-A, P1-B and P1-C but
            // not P2-A.
            return getQFilterMap(new QFilter("bizobject", "=", context.getParamMap().get("bizobject"))
                    .and("number", "like", context.getBillObj().getString("bidname") + "%"), null);
        }
    }

    /**
     * Saves a qty-only config with the given report type and returns its id.
     */
    private static long sheet(String number, String reportType) {
        DynamicObject cfg = config(number, "1", of(fm("1", "entryentity.qty", "数量", "3")), of());
        cfg.set("reporttype", reportType);
        return save(cfg).getLong("id");
    }

    @Test
    void offersTheOtherSheetsTheProjectAllows() {
        DynamicObject scheme = create("pds_extfilter", "number", "pds_spreadconfig_filter", "status", "C", "enable", "1");
        DynamicObject plugin = scheme.getDynamicObjectCollection("entryentity").addNew();
        plugin.set("pluginname", SheetsOfProject.class.getName());
        plugin.set("entryenable", true);
        save(scheme);
        long a = sheet("P1-A", "1");
        long b = sheet("P1-B", "1");
        sheet("P1-C", "2");
        long other = sheet("P2-A", "1");
        DynamicObject project = saved("src_project", "bidname", "P1");
        FormView view = new FormView("pds_spreadreport");
        Map<String, Object> runtime = new HashMap<>();
        runtime.put("openMode", "fromList");
        runtime.put("spreadProjectObj", project);
        // Config a is the current one, and the runtime map holds project P1, which the expected
        // switch list depends on.
        PdsSpreadCacheManager.persistDataSourceContext(view, runtime, PdsSpreadMatrixConfigLoader.loadById(a));

        // Only b remains: a is the current config, P1-C has report type 2, and P2-A fails the
        // filter.
        assertEquals(List.of(b), PdsSpreadViewSwitchUtils.loadSwitchableConfigIds(view, a));
        // a project the filter finds nothing for: every enabled sheet of the bill
        DynamicObject none = saved("src_project", "bidname", "P9");
        assertEquals(List.of(a, b, other), PdsSpreadMatrixConfigLoader.loadSpreadOnlyIdsByEntity("test_spreadbill", none));
        // the best sheet of a project: the filter's first match, else the bill's first enabled sheet
        assertEquals("P2-A", PdsSpreadMatrixConfigLoader.loadByEntity("test_spreadbill",
                saved("src_project", "bidname", "P2")).getConfigNumber());
        assertEquals("P1-A", PdsSpreadMatrixConfigLoader.loadByEntity("test_spreadbill", none).getConfigNumber());

        view.getPageCache().put("egConfig", String.valueOf(b));
        // With b stored in the page cache under egConfig, b is the id expected back.
        assertEquals(b, PdsSpreadViewSwitchUtils.getCurrentConfigId(view, false, null, null, "current", "egConfig"));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(String.valueOf(other)));
        assertEquals(other, PdsSpreadViewSwitchUtils.parseResetViewConfigId(picked));
        // The first selected row's key is parsed as the id; an empty selection gives -1.
        assertEquals(-1L, PdsSpreadViewSwitchUtils.parseResetViewConfigId(new ListSelectedRowCollection()));
    }
}
