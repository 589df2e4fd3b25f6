/*
 * Checks the terminate handler on ann's scoring task. The task ends with status E and score status
 * 4, and ann leaves the config's scorer set. Her unscored rows are removed from the score tasks. A
 * score task left with only scored rows moves to C and is reported in packageIds. A score task
 * that held only ann's rows is deleted together with the records in four dependent entities that
 * point at it. A task that still has another open row keeps its status.
 */
package kd.scm.pds.common.mytask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.opencontrol.PdsOpenControlFacade;

class SrcMyTaskTerminateHandlerTest extends MyTaskTestBase {

    @Test
    void terminateDropsTheScorerAndRecomputesOrRemovesScoreBills() {
        DynamicObject config = config(ann, cid);
        DynamicObject task = task(ann, "A", "3", id(config));
        // shared holds ann's unscored row and cid's scored row.
        DynamicObject shared = saved("src_scoretask", "bizstatus", "B", "project", project);
        DynamicObject annsOnly = saved("src_scoretask", "bizstatus", "A", "project", project);
        DynamicObject annRow = scoreRow(shared, id(config), ann, "0");
        DynamicObject cidRow = scoreRow(shared, id(config), cid, "1");
        scoreRow(annsOnly, id(config), ann, "0");
        // partScored also holds bob's unscored row, so removing ann's row must leave it at B.
        DynamicObject partScored = saved("src_scoretask", "bizstatus", "B", "project", project);
        scoreRow(partScored, id(config), ann, "0");
        scoreRow(partScored, id(config), cid, "1");
        scoreRow(partScored, id(config), bob, "0");
        // Each pair is an entity and the field pointing at a score task; one record of each is
        // saved for annsOnly and for shared.
        String[][] dependents = {{"src_scoresuggestionf7", "billid"}, {"src_bidassess_tec", "scoretask"},
                {"src_aptituderesultf7", "scoretask"}, {"src_aptituderesult2f7", "scoretask"}};
        for (String[] d : dependents) {
            saved(d[0], d[1], annsOnly);
            saved(d[0], d[1], shared);
        }
        register("terminate", SrcMyTaskTerminateHandler.class);
        SrcMyTaskContext context = new SrcMyTaskContext();
        context.setHandleIds(Set.of(id(task)));

        PdsOpenControlFacade.taskProcess(context, "terminate");

        DynamicObject stored = reload(task);
        assertEquals("E", stored.getString("entrystatus"));
        assertEquals("4", stored.getString("scorestatus"));
        assertTrue(stored.getString("remark").contains("Ann"));
        assertNull(reload(annRow));
        // cid's scored row stays.
        assertTrue(reload(cidRow).getBoolean("scored"));
        assertEquals("C", reload(shared).getString("bizstatus"));
        assertNull(reload(annsOnly));
        assertEquals("B", reload(partScored).getString("bizstatus"));
        // Only shared is reported, not partScored.
        assertEquals(Set.of(id(shared)), context.getPackageIds());
        assertEquals(Set.of(id(cid)), scorers(config));
        // Afterwards each dependent entity keeps only its record for shared.
        for (String[] d : dependents) {
            assertEquals(List.of(id(shared)), QueryServiceHelper.query(d[0], d[1], null).stream()
                    .map(r -> r.getLong(d[1])).toList(), d[0]);
        }
    }
}
