/*
 * Checks SchemeFilterUtils.getAllSchemeIds, which is expected to return the src_scheme ids that
 * every plugin listed on the src_scheme_filter extension filter accepts, given the project and a
 * parameter map. filterWith saves that filter with one enabled entry per plugin class. scheme
 * saves a scheme with optional project and source-type multi-basedata. run turns alternating key
 * and value arguments into the parameter map.
 */
package kd.scm.pds.common.schemefilter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.testsupport.StandInTest;
import kd.scm.pds.common.util.MultiBasedataUtils;

class SrcSchemeFilterTest extends StandInTest {

    private static void filterWith(Class<?>... plugins) {
        DynamicObject filter = create("pds_extfilter", "number", "src_scheme_filter", "status", "C", "enable", "1");
        for (Class<?> plugin : plugins) {
            DynamicObject row = filter.getDynamicObjectCollection("entryentity").addNew();
            row.set("pluginname", plugin.getName());
            row.set("entryenable", true);
        }
        save(filter);
    }

    private static long scheme(String number, long projectId, long sourceTypeId, boolean offline, String method,
            long indexType) {
        DynamicObject scheme = create("src_scheme", "number", number, "status", "C", "enable", "1",
                "isoffline", offline, "scoremethod", method, "type", indexType);
        // A zero id leaves the multi-basedata field empty; scheme B shows that an empty project or
        // source type is expected to match any.
        if (projectId > 0) {
            MultiBasedataUtils.setMultiBasedataForBillObj(scheme, projectId, "project");
        }
        if (sourceTypeId > 0) {
            MultiBasedataUtils.setMultiBasedataForBillObj(scheme, sourceTypeId, "sourcetype");
        }
        return save(scheme).getLong("id");
    }

    private static List<Long> run(DynamicObject project, Object... params) {
        Map<String, Object> map = new HashMap<>();
        // Arguments are read in key and value pairs; an odd count throws on params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return SchemeFilterUtils.getAllSchemeIds(project, "src_scheme_filter", map);
    }

    @Test
    void pluginsKeepSchemesOfTheProjectSourceTypeAndScoring() {
        DynamicObject tender = saved("pds_sourcetype", "number", "ZB");
        DynamicObject project = saved("src_project", "billno", "P1", "sourcetype", tender);
        long projectId = project.getLong("id");
        // A fits every parameter and B has no project or source type. C to G each differ on one
        // point, in turn source type, project, offline flag, score method and index type, and each
        // is expected to be dropped.
        long match = scheme("A", projectId, tender.getLong("id"), true, "1", 7L);
        long anyProject = scheme("B", 0L, 0L, true, "1", 7L);
        scheme("C", projectId, tender.getLong("id") + 100, true, "1", 7L);
        scheme("D", projectId + 100, 0L, true, "1", 7L);
        scheme("E", projectId, 0L, false, "1", 7L);
        scheme("F", projectId, 0L, true, "2", 7L);
        scheme("G", projectId, 0L, true, "1", 8L);
        filterWith(SrcSchemeFilterByProject.class, SrcSchemeFilterBySourceType.class,
                SrcSchemeFilterByScoreType.class, SrcSchemeFilterByScoreMethod.class, SrcSchemeFilterByIndexType.class);

        // The ids are expected in save order, A before B, since List equality is order-sensitive.
        assertEquals(List.of(match, anyProject), run(project, "scoretype", "2", "scoremethod", "1", "indextypeid", 7L));
    }

    @Test
    void scoreMethodFiltersWithoutAScoreType() {
        DynamicObject project = saved("src_project", "billno", "P1");
        scheme("A", 0L, 0L, false, "1", 0L);
        long second = scheme("B", 0L, 0L, false, "2", 0L);
        filterWith(SrcSchemeFilterByScoreMethod.class, SrcSchemeFilterBySourceFlow.class);

        // No scoretype is given, yet the score-method plugin still drops A, whose method is 1, and
        // SrcSchemeFilterBySourceFlow leaves B in place.
        assertEquals(List.of(second), run(project, "scoremethod", "2"));
    }
}
