/*
 * Checks ExpertFilterUtils, which narrows the expert F7 of src_scorertask to experts of the entry
 * row's index type. expert saves experts tagged with an index type, and scene saves the filter
 * scheme that names the PdsExpertFilterByIndexType plug-in. A parameter then turns the filtering
 * on. The filter placed on the ListShowParameter is run as a query to see which experts it admits,
 * and in which order.
 */
package kd.scm.pds.common.expertfilter.expertfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.testsupport.StandInTest;

class ExpertFilterUtilsTest extends StandInTest {

    /**
     * Saves an expert whose indexclass field holds one row pointing at the given index type, and
     * returns the new id.
     */
    static long expert(String number, DynamicObject indexType) {
        DynamicObject expert = create("src_expert", "number", number);
        expert.getDynamicObjectCollection("indexclass").addNew().set("fbasedataid", indexType);
        return save(expert).getLong("id");
    }

    /** The scene scheme: experts of src_expert, narrowed by the index-type plug-in, ordered by number desc. */
    static void scene(String number) {
        // The scheme sorts experts by number, descending, and applies only to src_expert base
        // data; its one enabled plug-in row filters by index type.
        DynamicObject scheme = create("pds_extfilter", "number", number, "orderby", "number desc",
                "basedata", saved("bos_entityobject", "number", "src_expert"), "status", "C", "enable", "1");
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("pluginname", PdsExpertFilterByIndexType.class.getName());
        row.set("entryenable", true);
        save(scheme);
    }

    @Test
    void scorerF7ListsExpertsOfTheRowIndexType() {
        DynamicObject price = saved("pds_extdata", "name", "price");
        DynamicObject tech = saved("pds_extdata", "name", "tech");
        // E1 and E3 share the price type and E2 has the tech type, so a price filter admits two
        // experts and a tech filter admits one.
        long e1 = expert("E1", price);
        long e2 = expert("E2", tech);
        long e3 = expert("E3", price);
        // The scheme number joins the form id and the expert entity, the same text that
        // getAllExpertIds receives below.
        scene("src_scorertask_src_expert_filter");
        ParamUtil.setParam("0DUM2+6E41IA", "experttype", "5");
        FormView view = new FormView("src_scorertask");
        view.getModel().createNewEntryRow("entryentity");
        // The F7 is opened for row 0, whose index type is price.
        view.getModel().setValue("indextype", price, 0);
        ListShowParameter list = new ListShowParameter();

        ExpertFilterUtils.setExpertF7Filter(view, new BeforeF7SelectEvent(view, 0, list));
        QFilter filter = list.getListFilterParameter().getFilter();
        // The filter admits e3 and e1 in that order because of the scheme's descending sort on
        // number, and it leaves out e2.
        assertEquals(List.of(e3, e1), QueryServiceHelper.query("src_expert", "id", filter.toArray(),
                list.getListFilterParameter().getOrderBy()).stream().map(r -> r.getLong("id")).collect(Collectors.toList()));

        Map<String, Object> param = new HashMap<>();
        param.put("indextypeid", tech.getLong("id"));
        // getAllExpertIds takes the index type from the indextypeid parameter instead of a form
        // row.
        assertEquals(List.of(e2), ExpertFilterUtils.getAllExpertIds(null, "src_scorertask_src_expert_filter", param));

        // Without the expert-type parameter the F7 is left alone.
        ParamUtil.setParam("0DUM2+6E41IA", "experttype", null);
        ListShowParameter untouched = new ListShowParameter();
        ExpertFilterUtils.setExpertF7Filter(view, new BeforeF7SelectEvent(view, 0, untouched));
        // With the parameter cleared, setExpertF7Filter places no filter on the list.
        assertNull(untouched.getListFilterParameter().getFilter());
    }
}
