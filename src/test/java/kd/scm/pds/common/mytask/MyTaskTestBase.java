/*
 * Gives the member-task tests shared fixtures. Before each test, it saves three users and a
 * project created by bob with open control on, then logs in ann. Helpers build member tasks
 * (src_memberclarify), score rows (src_scoreanalyse) and bid-open configs with a multi-select
 * scorer field. reload reads records back from the store, so assertions see persisted state rather
 * than in-memory objects.
 */
package kd.scm.pds.common.mytask;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.testsupport.StandInTest;

/** Users, a project and tasks the member-task tests share. */
abstract class MyTaskTestBase extends StandInTest {

    DynamicObject ann;
    DynamicObject bob;
    DynamicObject cid;
    DynamicObject project;

    @BeforeEach
    void users() {
        ann = saved("bos_user", "name", "Ann", "number", "U1");
        bob = saved("bos_user", "name", "Bob", "number", "U2");
        cid = saved("bos_user", "name", "Cid", "number", "U3");
        project = saved("src_project", "creator", bob, "openstatus", "A", "isopencontrol", true, "billstatus", "C");
        login(ann);
    }

    /**
     * Sets the current user id and name on RequestContext. The handlers under test read the acting
     * user from it, and tests switch users by calling this again.
     */
    static void login(DynamicObject user) {
        RequestContext.getOrCreate().setCurrUserId(user.getLong("id"));
        RequestContext.get().setUserName(user.getString("name"));
    }

    static long id(DynamicObject obj) {
        return obj.getLong("id");
    }

    /**
     * more holds key/value pairs set on the task before saving. Its length must be even, or more[i
     * + 1] runs past the end.
     */
    DynamicObject task(DynamicObject bidder, String status, String type, long srcEntryId, Object... more) {
        DynamicObject task = create("src_memberclarify", "project", project, "bidder", bidder, "entrystatus", status,
                "type", type, "srcentryid", srcEntryId, "billid", 77L);
        for (int i = 0; i < more.length; i += 2) {
            task.set((String) more[i], more[i + 1]);
        }
        return save(task);
    }

    /**
     * A score row is tied to a task by srcentryid and scorer; scored holds "0" for open and "1"
     * for done.
     */
    DynamicObject scoreRow(DynamicObject scoreTask, long srcEntryId, DynamicObject scorer, String scored) {
        return saved("src_scoreanalyse", "project", project, "billid", scoreTask, "srcentryid", srcEntryId,
                "scorer", scorer, "scored", scored);
    }

    /**
     * Loads a fresh copy by primary key and entity name; the terminate test expects null here for
     * deleted rows.
     */
    static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /**
     * Reads the config's scorer set from the store; fbasedataid_id holds each selected user's id.
     */
    static Set<Long> scorers(DynamicObject config) {
        return reload(config).getDynamicObjectCollection("scorer").stream()
                .map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toSet());
    }

    DynamicObject config(DynamicObject... scorers) {
        DynamicObject config = create("src_bidopenconfig", "project", project);
        for (DynamicObject scorer : scorers) {
            config.getDynamicObjectCollection("scorer").addNew().set("fbasedataid", scorer);
        }
        return save(config);
    }
}
