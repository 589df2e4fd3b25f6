/*
 * Tests PdsBizOperateLogUtils: opening the operation-log form, opening a filtered log list, and
 * recording logs from a map, from project task data or from a PdsBizLogContext. The log helper
 * records a src_project log through the map overload and returns its id. The first test reuses one
 * view, so each shown form is read by its index in the order it was opened.
 */
package kd.scm.pds.common.bizop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsBizOperateLogUtilsTest extends StandInTest {

    private static long log(long billId, String opKey, Set<Long> suppliers) {
        Map<String, Object> map = new HashMap<>();
        map.put("billid", billId);
        map.put("opkey", opKey);
        map.put("entitykey", "src_project");
        map.put("supplier", suppliers);
        return PdsBizOperateLogUtils.recordBizOpLog(map).getLong("id");
    }

    @Test
    void openAndQueryPagesCarryTheLogParametersAndFilter() {
        FormView view = new FormView("src_project");
        // openOperateLog opens pds_bizoperate and passes the bill id, the opkey and the first
        // supplier set as custom parameters. The callback class becomes the close callback.
        PdsBizOperateLogUtils.openOperateLog(view, "app.Callback", "T", "why", 5L, 0L, "src_project", "open",
                Set.of(1L), Set.of(2L));
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals("pds_bizoperate", page.getFormId());
        assertEquals(List.of(5L, "open", Set.of(1L), "app.Callback"), List.of(page.getCustomParam("billid"),
                page.getCustomParam("opkey"), page.getCustomParam("supplier"), page.getCloseCallBack().getClassName()));

        long supA = saved("bd_supplier", "name", "A").getLong("id");
        long supB = saved("bd_supplier", "name", "B").getLong("id");
        // Of these four logs, only hit matches bill 5, opkey open and supplier A together. The
        // others differ in supplier, opkey or bill.
        long hit = log(5L, "open", Set.of(supA, supB));
        log(5L, "open", Set.of(supB));
        log(5L, "close", Set.of(supA));
        log(6L, "open", Set.of(supA));
        PdsBizOperateLogUtils.logQurry(view, 5L, 0L, "src_project", "open", Set.of(supA), null);
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("src_bizoperatelog", list.getBillFormId());
        // When the list filter is run directly as a query it must return just that log, so the
        // filter covers supplier membership as well as bill and opkey.
        assertEquals(List.of(hit), QueryServiceHelper.query("pds_bizoperatelog", "id",
                list.getListFilterParameter().getFilter().toArray()).stream().map(r -> r.getLong("id")).toList());

        // When no entity key is passed, the list form id takes its prefix from the view's app id:
        // app tnd gives tnd_bizoperatelog, whereas src_project above gave src_bizoperatelog.
        view.getFormShowParameter().setAppId("tnd");
        PdsBizOperateLogUtils.logQurry(view, 5L, 0L, null, "open", null, null);
        assertEquals("tnd_bizoperatelog", ((ListShowParameter) view.getShownForms().get(2)).getBillFormId());
    }

    @Test
    void recordsTaskLogsAsTheProjectCreatorAndContextLogsWithTheirExtraFields() {
        long creator = saved("bos_user", "name", "Creator").getLong("id");
        long project = saved("src_project", "projectcreator", creator).getLong("id");
        List<String> ran = OperationServiceHelper.getExecuted();
        int before = ran.size();
        // This overload takes the project id, bill id, entity, opkey, a further argument and the
        // reason. The log's creator and bizuser are taken from the project's projectcreator.
        PdsBizOperateLogUtils.recordBizOpLog(project, 77L, "src_placeonfile", "AutoArchive", "check", "no files");
        DynamicObject task = BusinessDataServiceHelper.load("pds_bizoperatelog",
                "id,project,billid,opkey,reason,creator,createtime,bizuser", null)[0];
        assertEquals(List.of(project, 77L, "AutoArchive", "no files", creator), List.of(task.getLong("project.id"),
                task.getLong("billid"), task.getString("opkey"), task.getString("reason"), task.getLong("creator.id")));
        assertEquals(creator, task.getDynamicObjectCollection("bizuser").get(0).getLong("fbasedataid_id"));
        assertNotNull(task.getDate("createtime"));
        // Recording a task log runs exactly one sendmessage operation, on the new log.
        assertEquals(List.of("sendmessage pds_bizoperatelog " + task.getPkValue()), ran.subList(before, ran.size()));

        RequestContext.getOrCreate().setCurrUserId(creator);
        PdsBizLogContext ctx = new PdsBizLogContext();
        ctx.setOpkey("open");
        ctx.setRemark("plain");
        // Values in the param map override the context's own fields, so remark becomes extra. A
        // null creator in the map does not clear the creator, which stays the current user set
        // above.
        ctx.getParamMap().put("remark", "extra");
        ctx.getParamMap().put("creator", null);
        before = ran.size();
        PdsBizOperateLogUtils.recordBizOpLog(ctx);
        DynamicObject logged = QueryServiceHelper.queryOne("pds_bizoperatelog", "remark,creator,id",
                new QFilter[] {new QFilter("opkey", "=", "open")});
        assertEquals(List.of("extra", creator), List.of(logged.getString("remark"), logged.getLong("creator")));
        // A context log sends no message.
        assertEquals(before, ran.size());
    }
}
