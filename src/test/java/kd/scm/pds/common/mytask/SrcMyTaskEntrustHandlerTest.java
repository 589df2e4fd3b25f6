/*
 * Checks the entrust handler. It hands ann's scoring task to bob: the old task is marked B with a
 * handover remark, and a new task is created for bob with the next fseq, ann as creator and the
 * same srcentryid. The handler also moves only the score rows of score tasks that are still open,
 * and swaps ann for bob in the bid-open config's scorer set. The new task's score status is worked
 * out after it is saved.
 */
package kd.scm.pds.common.mytask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;

class SrcMyTaskEntrustHandlerTest extends MyTaskTestBase {

    @Test
    void entrustHandsTheTaskScoresAndConfigSeatOver() {
        DynamicObject config = config(ann, cid);
        // fseq 4 on the old task, so the new one is expected at 5.
        DynamicObject task = task(ann, "A", "3", id(config), "fseq", 4);
        DynamicObject open = scoreRow(saved("src_scoretask", "bizstatus", "A"), id(config), ann, "0");
        // bizstatus A is an open score task and E a submitted one; only the row under A is
        // expected to move to bob.
        DynamicObject submitted = scoreRow(saved("src_scoretask", "bizstatus", "E"), id(config), ann, "1");
        register("entrust", SrcMyTaskEntrustHandler.class);
        SrcMyTaskContext context = new SrcMyTaskContext();
        context.setHandleIds(Set.of(id(task)));
        context.setUserId(id(bob));
        context.setUserName("Bob");
        // With an empty description, the remark holds only the two names around the handover text.
        context.setDescription("");

        PdsOpenControlFacade.taskProcess(context, "entrust");

        DynamicObject old = reload(task);
        assertEquals("B", old.getString("entrystatus"));
        assertEquals("Ann 转交给 Bob", old.getString("remark"));
        DynamicObject[] newTasks = BusinessDataServiceHelper.load("src_memberclarify",
                "bidder,creator,entrystatus,fseq,srcentryid,remark,scorestatus",
                new QFilter("bidder", "=", id(bob)).toArray());
        assertEquals(1, newTasks.length);
        assertEquals("A", newTasks[0].getString("entrystatus"));
        assertEquals(5, newTasks[0].getInt("fseq"));
        // The creator is ann because she is the logged-in user from the base setup.
        assertEquals(id(ann), newTasks[0].getLong("creator.id"));
        assertEquals(id(config), newTasks[0].getLong("srcentryid"));
        assertEquals(1, context.getNewMyTaskList().size());
        // The handle message reports the count of handled tasks, 1.
        assertTrue(context.getHandleMessage().contains("1"));
        assertEquals(id(bob), reload(open).getLong("scorer.id"));
        assertEquals(id(ann), reload(submitted).getLong("scorer.id"));
        assertEquals(Set.of(id(bob), id(cid)), scorers(config));
        // the new task's score status was worked out after the save: one unscored row of Bob
        assertEquals("1", newTasks[0].getString("scorestatus"));
    }
}
