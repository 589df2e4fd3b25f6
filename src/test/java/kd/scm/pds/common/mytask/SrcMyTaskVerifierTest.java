/*
 * Runs the "signin", "entrust" and "score" task verifiers through PdsOpenControlFacade.taskVerify
 * and checks which selected tasks each keeps and when it clears the verify flag. Each call
 * registers a verifier class under a number and then asks the facade to run the handlers of that
 * number on a fresh SrcMyTaskContext. The entrust case also shows that a parameter set through
 * ParamUtil and the logged-in user change the outcome, so those calls must come before the verify
 * they are meant to affect.
 */
package kd.scm.pds.common.mytask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;

class SrcMyTaskVerifierTest extends MyTaskTestBase {

    /**
     * Registers the verifier, then verifies a new context that starts out OK. Since the flag
     * starts true, every false result asserted below comes from the verifier clearing it.
     */
    private static SrcMyTaskContext verify(String number, Class<?> verifier, Set<Long> selectIds) {
        register(number, verifier);
        SrcMyTaskContext context = new SrcMyTaskContext();
        context.setSelectIds(selectIds);
        context.setVerifyOk(true);
        PdsOpenControlFacade.taskVerify(context, number);
        return context;
    }

    @Test
    void signinKeepsOnlyOwnOpenUnsignedTasks() {
        DynamicObject open = task(ann, "A", "3", 0L);
        DynamicObject granted = task(bob, "C", "3", 0L, "agent", ann);
        DynamicObject signed = task(ann, "A", "3", 0L, "issignin", true);
        DynamicObject others = task(bob, "A", "3", 0L);
        DynamicObject entrusted = task(ann, "B", "3", 0L);

        // Five tasks are selected, but only the unsigned own task and the one carrying an agent
        // are meant to survive; the signed, foreign and entrusted ones are dropped from the handle
        // ids.
        SrcMyTaskContext context = verify("signin", SrcMyTaskSigninVerifier.class,
                Set.of(id(open), id(granted), id(signed), id(others), id(entrusted)));
        assertTrue(context.isVerifyOk());
        assertEquals(Set.of(id(open), id(granted)), context.getHandleIds());
        // The message carries the number of kept tasks, which is 2 here.
        assertTrue(context.getVerifyMessage().contains("2"));

        assertFalse(verify("signin", SrcMyTaskSigninVerifier.class, Set.of(id(signed))).isVerifyOk());
        // An empty selection, like a selection of only signed tasks, fails rather than passing
        // with nothing to handle.
        assertFalse(verify("signin", SrcMyTaskSigninVerifier.class, Set.of()).isVerifyOk());
    }

    @Test
    void entrustNeedsExactlyOneOpenTaskOfAnAllowedRole() {
        DynamicObject open = task(ann, "A", "3", 0L);
        DynamicObject entrusted = task(ann, "B", "3", 0L);

        SrcMyTaskContext context = verify("entrust", SrcMyTaskEntrustVerifier.class, Set.of(id(open)));
        assertTrue(context.isVerifyOk());
        assertEquals(Set.of(id(open)), context.getHandleIds());
        // On success the verifier also sets the single selected task as the context's task object.
        assertEquals(id(open), id(context.getMyTaskObj()));

        assertFalse(verify("entrust", SrcMyTaskEntrustVerifier.class, Set.of(id(open), id(entrusted))).isVerifyOk());
        assertFalse(verify("entrust", SrcMyTaskEntrustVerifier.class, Set.of(id(entrusted))).isVerifyOk());
        // The parameter change narrows the allowed roles, so the same task that passed above now
        // fails, and the message ends with the name of the role that is required.
        ParamUtil.setParam("0DUM2+6E41IA", "entrustrole", ",2,");
        context = verify("entrust", SrcMyTaskEntrustVerifier.class, Set.of(id(open)));
        assertFalse(context.isVerifyOk());
        assertTrue(context.getVerifyMessage().endsWith("项目创建人"), context.getVerifyMessage());
        login(bob);
        // After logging in as bob, the same task passes again under the narrowed role setting.
        assertTrue(verify("entrust", SrcMyTaskEntrustVerifier.class, Set.of(id(open))).isVerifyOk());
    }

    @Test
    void scoringNeedsSigninAndClarification() {
        // Both verifiers are registered under one number, so a single taskVerify runs them both; a
        // task must carry both flags to pass.
        register("score", SrcMyTaskScoreSigninVerifier.class);
        register("score", SrcMyTaskScoreClarifyVerifier.class);
        SrcMyTaskContext context = new SrcMyTaskContext();
        context.setVerifyOk(true);
        context.setMyTaskObj(task(ann, "A", "3", 0L, "issignin", true, "isclarify", true));
        PdsOpenControlFacade.taskVerify(context, "score");
        assertTrue(context.isVerifyOk());

        for (DynamicObject task : new DynamicObject[] {task(ann, "A", "3", 0L, "issignin", true),
                task(ann, "A", "3", 0L, "isclarify", true)}) {
            context.setMyTaskObj(task);
            PdsOpenControlFacade.taskVerify(context, "score");
            assertFalse(context.isVerifyOk());
            // The same context is reused, so the flag is set back to true before the next task,
            // and a failure cannot carry over into the next check.
            context.setVerifyOk(true);
        }
    }
}
