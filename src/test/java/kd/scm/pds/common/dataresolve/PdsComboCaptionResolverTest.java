/*
 * Checks that buildCaptions keeps only the plain combo fields of an entity, skipping a dotted
 * path, a non-combo field and an empty name. It also checks that lookupCaption returns the raw
 * value when no caption matches.
 */
package kd.scm.pds.common.dataresolve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsComboCaptionResolverTest extends StandInTest {

    @Test
    void captionsOfTheComboFieldsOfAnEntity() {
        Map<String, Map<String, String>> captions = PdsComboCaptionResolver.buildCaptions(
                EntityMetadataCache.getDataEntityType("test_spreadbill"), List.of("level", "level.x", "remark", ""));

        assertEquals(Map.of("level", Map.of("A", "优", "B", "良")), captions);
        assertEquals("良", PdsComboCaptionResolver.lookupCaption("B", captions.get("level")));
        assertEquals("C", PdsComboCaptionResolver.lookupCaption("C", captions.get("level")));
    }
}
