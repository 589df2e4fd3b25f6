/*
 * Checks which operation keys PdsOpenControlFacade.getTodoTaskSet offers on a member task for the
 * current user, through SrcMyTaskOperationHandler. The outcome depends on the user's relation to
 * the task and project, on extra records such as encrypt and bid-open details, on a role parameter
 * and on the project's openstatus.
 */
package kd.scm.pds.common.mytask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;

class SrcMyTaskOperationHandlerTest extends MyTaskTestBase {

    /**
     * Registers the handler on every call and reloads the task, so each check sees the stored
     * state.
     */
    private Set<String> todo(DynamicObject task) {
        register("SrcMyTaskOperationHandler", SrcMyTaskOperationHandler.class);
        return PdsOpenControlFacade.getTodoTaskSet(reload(task), "SrcMyTaskOperationHandler");
    }

    @Test
    void bidderOfAScoringTaskMayClarifySignInHandleEntrustAndTerminate() {
        DynamicObject task = task(ann, "A", "3", 500L);
        assertEquals(Set.of("clarify", "signin", "entrust", "terminate"), todo(task));

        scoreRow(saved("src_scoretask", "bizstatus", "A"), 500L, ann, "0");
        // Once ann has an unscored row at the task's srcentryid, "handle" joins the set.
        assertEquals(Set.of("clarify", "signin", "handle", "entrust", "terminate"), todo(task));
    }

    @Test
    void creatorGetsOnlyWhatRolesAndOpenStatusAllow() {
        // Sets the entrustrole parameter to the comma-wrapped list ",1,".
        ParamUtil.setParam("0DUM2+6E41IA", "entrustrole", ",1,");
        DynamicObject task = task(ann, "C", "1", 0L, "issignin", true);
        login(bob);
        // bob, the project creator but not the bidder, gets only terminate.
        assertEquals(Set.of("terminate"), todo(task));

        saved("pds_encryptdetail", "project", project, "isencrypt", "0", "isdecrypt", "1");
        saved("pds_bidopendetail", "project", project, "bidder", bob, "isbidopen", "0");
        // An encrypt detail with isencrypt "0" and a bid-open detail for bob with isbidopen "0"
        // add encrypt and bidopen.
        assertEquals(Set.of("terminate", "encrypt", "bidopen"), todo(task));

        login(cid);
        // cid is neither bidder nor creator and gets nothing.
        assertEquals(Set.of(), todo(task));
        login(ann);
        assertEquals(Set.of("clarify", "entrust", "terminate"), todo(task));
        // A task with entry status B offers nothing.
        assertEquals(Set.of(), todo(task(ann, "B", "1", 0L)));
        project.set("openstatus", "E");
        save(project);
        // Once the project's openstatus is E, even the bidder's task offers nothing.
        assertEquals(Set.of(), todo(task));
    }
}
