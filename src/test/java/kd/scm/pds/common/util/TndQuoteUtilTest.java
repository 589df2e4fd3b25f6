/*
 * Tests how field mappers copy values between bills. Mappers are saved records that link a source
 * entity to a target entity through rows of source-field and target-field pairs, and are looked up
 * by the entity of the copied data. The single test saves a project, changes it only in memory,
 * and checks that the stored values are the ones copied. It checks both the source-driven copy and
 * the target-driven copy, and that an entity with no matching mapping leaves the target alone.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.testsupport.StandInTest;

/** Copying fields by field mapper (TndQuoteUtil.copyDynamicObjectValue, copyDynamicObjectValueByTarget). */
class TndQuoteUtilTest extends StandInTest {

    /**
     * Saves an entity object whose id and number are both the given string, so mappers can name
     * bills by number.
     */
    private static DynamicObject entity(String number) {
        return saved("bos_entityobject", "id", number, "number", number);
    }

    /**
     * Builds and saves a field mapper with status C between two entity objects. `pairs` alternates
     * source field and target field, so its length must be even.
     */
    private static void mapper(String number, String source, String target, String... pairs) {
        DynamicObject mapper = create("pds_fieldmapper", "number", number, "sourcebill", entity(source),
                "targetbill", entity(target), "status", "C");
        for (int i = 0; i < pairs.length; i += 2) {
            DynamicObject row = mapper.getDynamicObjectCollection("entryentity").addNew();
            row.set("sourcefield", pairs[i]);
            row.set("targetfield", pairs[i + 1]);
        }
        save(mapper);
    }

    @Test
    void storedSourceValuesAreCopiedByTheMapperOfTheirEntity() {
        DynamicObject project = saved("src_project", "sumamount", 99);
        // The change to 5 is never saved. The expected 99 below shows the copy reads the stored
        // project, not this object.
        project.set("sumamount", 5);
        mapper("01", "src_compete", "src_decision", "amount", "sumtaxamount");
        mapper("02", "src_project", "src_decision", "id", "project", "sumamount", "sumamount");

        DynamicObject decision = create("src_decision");
        // The source is a src_purlist object that only carries the project's id. The decision
        // still receives the project's stored id and sumamount 99 through mapper 02.
        TndQuoteUtil.copyDynamicObjectValue(create("src_purlist", "id", project.getPkValue()), decision);
        assertEquals(project.getLong("id"), decision.getLong("project.id"));
        assertEquals(0, new BigDecimal(99).compareTo(decision.getBigDecimal("sumamount")));

        DynamicObject byTarget = create("src_decision", "sumtaxamount", 7);
        TndQuoteUtil.copyDynamicObjectValueByTarget(project, byTarget);
        assertEquals(0, new BigDecimal(99).compareTo(byTarget.getBigDecimal("sumamount")));
        // sumtaxamount keeps its preset 7. Mapper 01 maps from src_compete, not from the project,
        // so it does not apply here.
        assertEquals(0, new BigDecimal(7).compareTo(byTarget.getBigDecimal("sumtaxamount")));
        assertEquals(project.getLong("id"), byTarget.getLong("project.id"));

        DynamicObject untouched = create("src_decision");
        TndQuoteUtil.copyDynamicObjectValue(saved("src_compete"), untouched);
        // Mapper 01 has no target field for project, so copying from a src_compete bill leaves
        // project.id at 0.
        assertEquals(0L, untouched.getLong("project.id"));
    }
}
