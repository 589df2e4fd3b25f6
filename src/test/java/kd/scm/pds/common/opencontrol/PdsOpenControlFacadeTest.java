/*
 * Drives PdsOpenControlFacade with handlers registered by number and order. initContext runs the
 * context-init handlers, which fill packages, suppliers per package, existing details and schemes.
 * createControlDetail then calls the detail creaters once per scheme that was set and saves what
 * they add. openControlValidate runs the validators in order until one turns validation off, and
 * the task helpers run the handlers registered under the number they are given.
 */
package kd.scm.pds.common.opencontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.mytask.ISrcMyTaskHandler;
import kd.scm.pds.common.mytask.ISrcMyTaskOperationHandler;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.opencontrol.control.IPdsOpenControlValidator;
import kd.scm.pds.common.opencontrol.create.IPdsControlDetailCreater;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsOpenControlFacadeTest extends StandInTest {

    /**
     * Shared record of calls from the static handlers. Tests clear it after registering and before
     * acting, so only the calls of that run are compared.
     */
    static final List<String> RAN = new ArrayList<>();

    /** Second init handler: sets the apt and biz schemes (no tec scheme). */
    public static class SchemeInit implements IPdsOpenControlHandler {
        @Override
        public void process(PdsOpenControlContext ctx) {
            ctx.setAptSchemeObj(ctx.getProjectObj());
            ctx.setBizSchemeObj(ctx.getProjectObj());
        }
    }

    /** Creates one encrypt detail per package and scheme type not yet existing. */
    public static class Creater implements IPdsControlDetailCreater {
        @Override
        public void createDetail(PdsOpenControlContext ctx, String schemeType, DynamicObject scheme,
                List<DynamicObject> objList) {
            RAN.add(schemeType);
            for (Long pkg : ctx.getPackageSet()) {
                for (DynamicObject row : ctx.getSupplierMap().getOrDefault(pkg, List.of())) {
                    // The key joins package and supplier ids with "_", so a pair that already has
                    // a detail gets no new one.
                    if (!ctx.getExistEncryptKeys().contains(pkg + "_" + row.getLong("supplier.id"))) {
                        objList.add(create("pds_encryptdetail", "project", ctx.getProjectId(), "package", pkg,
                                "supplier", row.getLong("supplier.id"), "isencrypt", schemeType));
                    }
                }
            }
        }
    }

    public static class StopValidator implements IPdsOpenControlValidator {
        @Override
        public void process(PdsOpenControlContext ctx) {
            RAN.add("stop:" + ctx.getOpenType() + ":" + ctx.getManageType() + ":" + ctx.getOpenPackageIds());
            ctx.setSucced(false);
            ctx.setMessage("closed");
            // Turning validation off is what stops the facade from calling the validators
            // registered after this one.
            ctx.setNeedOpenCtlValidate(false);
        }
    }

    public static class PassValidator implements IPdsOpenControlValidator {
        @Override
        public void process(PdsOpenControlContext ctx) {
            RAN.add("pass:" + ctx.getOpenType());
        }
    }

    public static class TaskOps implements ISrcMyTaskOperationHandler {
        @Override
        public void process(SrcMyTaskContext ctx) {
            ctx.setTodoTaskSet(new HashSet<>(List.of(ctx.getMyTaskObj().getString("entrystatus"))));
        }
    }

    public static class Verifier implements ISrcMyTaskHandler {
        @Override
        public void process(SrcMyTaskContext ctx) {
            // Succeeds only for exactly one selected id.
            ctx.setVerifyOk(ctx.getSelectIds().size() == 1);
        }
    }

    @Test
    void createControlDetailFillsContextAndSavesNewDetailsPerScheme() {
        DynamicObject project = saved("src_project", "name", "P");
        long pid = project.getLong("id");
        long pkg1 = saved("src_package", "packagename", "1").getLong("id");
        long pkg2 = saved("src_package", "packagename", "2").getLong("id");
        long sup1 = saved("bd_supplier", "name", "S1").getLong("id");
        long sup2 = saved("bd_supplier", "name", "S2").getLong("id");
        saved("src_purlistf7", "project", pid, "package", pkg1, "supplier", sup1);
        saved("src_purlistf7", "project", pid, "package", pkg1, "supplier", sup2);
        // This package-2 row has no supplier, and the row below belongs to another project.
        // Neither one leads to a new detail.
        saved("src_purlistf7", "project", pid, "package", pkg2);
        saved("src_purlistf7", "project", saved("src_project").getLong("id"), "package", pkg2, "supplier", sup1);
        // An existing detail for package 1 and the first supplier, which the creater must skip.
        saved("pds_encryptdetail", "project", pid, "package", pkg1, "supplier", sup1, "isencrypt", "0");
        register("PdsOpenContextInit", PdsOpenContextInit.class, 1);
        // The order numbers make the standard init run before SchemeInit, so the schemes are set
        // on a context already filled with packages and suppliers.
        register("PdsOpenContextInit", SchemeInit.class, 2);
        register("IPdsControlDetailCreater", Creater.class, 1);
        RAN.clear();

        ExtPluginContext ctx = new ExtPluginContext();
        ctx.setBillObj(project);
        ctx.setProjectId(pid);
        PdsOpenControlContext init = PdsOpenControlFacade.initContext(ctx);
        assertEquals(Set.of(pkg1, pkg2), init.getPackageSet());
        assertEquals(2, init.getSupplierMap().get(pkg1).size());
        assertEquals(Set.of(sup1), init.getExistSupplierIds());

        PdsOpenControlFacade.createControlDetail(ctx);
        // The creater runs once for each scheme that SchemeInit set, twice in all, and the unset
        // third scheme is skipped.
        assertEquals(List.of("1", "3"), RAN);
        List<String> saved = QueryServiceHelper.query("pds_encryptdetail", "isencrypt,supplier.id", null, "isencrypt")
                .stream().map(r -> r.getString("isencrypt") + ":" + (r.getLong("supplier.id") == sup2)).toList();
        // Sorted by isencrypt: the old detail "0" stays, and the only new ones are for the second
        // supplier in package 1, one per scheme run.
        assertEquals(List.of("0:false", "1:true", "3:true"), saved);
    }

    @Test
    void openControlValidateStopsAtTheFirstValidatorThatEndsIt() {
        DynamicObject project = saved("src_project", "managetype", "2");
        register("IPdsOpenControlValidator", PassValidator.class, 1);
        register("IPdsOpenControlValidator", StopValidator.class, 2);
        register("IPdsOpenControlValidator", PassValidator.class, 3);
        RAN.clear();

        PdsOpenControlContext ctx = PdsOpenControlFacade.openControlValidate(project, "tecopen", Set.of(7L), null, null);
        // The first validator runs and the stop validator sees open type "2" for "tecopen", manage
        // type "2" from the project and package [7]. The third validator is never reached.
        assertEquals(List.of("pass:2", "stop:2:2:[7]"), RAN);
        assertFalse(ctx.isSucced());
        assertEquals("closed", ctx.getMessage().toString());

        project.set("isopencontrol", true);
        // isNeedOpenCtlValidate follows the project's isopencontrol flag in both directions.
        assertTrue(PdsOpenControlFacade.isNeedOpenCtlValidate(project, null).isNeedOpenCtlValidate());
        project.set("isopencontrol", false);
        assertFalse(PdsOpenControlFacade.isNeedOpenCtlValidate(project, null).isNeedOpenCtlValidate());
    }

    @Test
    void taskHelpersRunTheHandlersOfTheNumber() {
        register("Ops", TaskOps.class, 1);
        register("Verify", Verifier.class, 1);
        DynamicObject task = create("src_memberclarify", "entrystatus", "encrypt");
        assertEquals(Set.of("encrypt"), PdsOpenControlFacade.getTodoTaskSet(task, "Ops"));

        SrcMyTaskContext ctx = new SrcMyTaskContext();
        ctx.setSelectIds(Set.of(1L));
        PdsOpenControlFacade.taskVerify(ctx, "Verify");
        assertTrue(ctx.isVerifyOk());
        ctx.setSelectIds(Set.of(1L, 2L));
        // taskProcess runs the handlers of the number just as taskVerify does, so two ids now
        // clear the flag.
        PdsOpenControlFacade.taskProcess(ctx, "Verify");
        assertFalse(ctx.isVerifyOk());
    }

    @Test
    void projectTaskEndsUnlessOpenControlledAndOpening() {
        DynamicObject project = saved("src_project", "isopencontrol", true, "openstatus", "B");
        DynamicObject task = create("src_memberclarify", "project", project);
        // An open-controlled project in status "B" keeps the task running.
        assertFalse(PdsOpenControlFacade.isProjectTaskEnd(task));
        task.set("isterminate", true);
        assertTrue(PdsOpenControlFacade.isProjectTaskEnd(task));
        task.set("isterminate", false);
        // The statuses E, F and G, a null status and an unknown code all count as ended.
        for (String status : new String[] {"E", "F", "G", null, "X"}) {
            project.set("openstatus", status);
            assertTrue(PdsOpenControlFacade.isProjectTaskEnd(task), status);
        }
        project.set("openstatus", "D");
        project.set("isopencontrol", false);
        // Status "D" still ends the task once the project is no longer open-controlled.
        assertTrue(PdsOpenControlFacade.isProjectTaskEnd(task));
    }
}
