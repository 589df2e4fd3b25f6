/*
 * Exercises two batch steps. The first is SrcClarifyUtils.setMyTaskScoreStatus, which sets each
 * member task's scorestatus from its type, entry status, project and the score rows sharing its
 * srcentryid and bidder. The second is the SrcMyTaskSendMessage plugin, which sends one notify
 * operation per bidder among tasks flagged needmessage. Results are read back through reload and
 * OperationServiceHelper's record of executed operations.
 */
package kd.scm.pds.common.mytask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.SrcClarifyUtils;

class SrcMyTaskBatchStepTest extends MyTaskTestBase {

    @Test
    void scoreStatusFollowsProjectTaskAndScoreRows() {
        DynamicObject scoreTask = saved("src_scoretask", "bizstatus", "A");
        // A type "3" task of ann at srcentryid 5 with one unscored row: expected "1".
        DynamicObject scoring = task(ann, "A", "3", 5L);
        scoreRow(scoreTask, 5L, ann, "0");
        // cid's row is scored: expected "2".
        DynamicObject done = task(cid, "A", "3", 5L);
        scoreRow(scoreTask, 5L, cid, "1");
        // No score rows exist for srcentryid 6: expected "0".
        DynamicObject noRows = task(bob, "A", "3", 6L);
        // A type "1" task: expected "3" whatever its rows.
        DynamicObject member = task(bob, "A", "1", 5L);
        // Entry status B: expected "4".
        DynamicObject entrusted = task(ann, "B", "3", 5L);
        // Status D gives "2" even though ann still has an unscored row at srcentryid 5.
        DynamicObject finished = task(ann, "D", "3", 5L);
        DynamicObject draftProject = saved("src_project", "billstatus", "A");
        // Its project has billstatus A, and the task is expected to get "0" despite ann's unscored
        // row.
        DynamicObject draft = task(ann, "A", "3", 5L, "project", draftProject);

        // Both projects are passed; the three null arguments leave the other filters unset.
        SrcClarifyUtils.setMyTaskScoreStatus(Set.of(id(project), id(draftProject)), null, null, null);

        assertEquals("1", reload(scoring).getString("scorestatus"));
        assertEquals("2", reload(done).getString("scorestatus"));
        assertEquals("0", reload(noRows).getString("scorestatus"));
        assertEquals("3", reload(member).getString("scorestatus"));
        assertEquals("4", reload(entrusted).getString("scorestatus"));
        assertEquals("2", reload(finished).getString("scorestatus"));
        assertEquals("0", reload(draft).getString("scorestatus"));

        project.set("openstatus", "G");
        save(project);
        // With openstatus G and only the scoring task listed, that task moves to "4", while done
        // keeps "2".
        SrcClarifyUtils.setMyTaskScoreStatus(Set.of(id(project)), null, null, Set.of(id(scoring)));
        assertEquals("4", reload(scoring).getString("scorestatus"));
        assertEquals("2", reload(done).getString("scorestatus"));
    }

    @Test
    void sendMessageNotifiesOneTaskPerBidder() {
        // ann has two flagged tasks, bob has one and cid's task is not flagged, so exactly two
        // notifications are expected: ann's first task and bob's.
        DynamicObject first = task(ann, "A", "3", 0L, "needmessage", true);
        task(ann, "A", "3", 0L, "needmessage", true);
        DynamicObject bobs = task(bob, "A", "3", 0L, "needmessage", true);
        task(cid, "A", "3", 0L);
        ExtPluginContext context = new ExtPluginContext();
        context.setProjectId(id(project));

        ExtPluginFactory.executeExtplugin("SrcMyTaskSendMessage", context, true, SrcMyTaskSendMessage.class.getName());

        // Each executed operation is recorded as "operation entity id".
        List<String> executed = OperationServiceHelper.getExecuted();
        assertEquals(2, executed.size());
        assertEquals(Set.of("notify src_memberclarify " + id(first), "notify src_memberclarify " + id(bobs)),
                Set.copyOf(executed));
    }
}
