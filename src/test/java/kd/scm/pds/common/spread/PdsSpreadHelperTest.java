package kd.scm.pds.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;


class PdsSpreadHelperTest extends SpreadFixture {

    @Test
    void workbookJsonRoundTripsThroughBase64Gzip() {
        String json = PdsSpreadJsonBuilder.buildSheetJson(
                List.of(new PdsSpreadControlHelper.CellBuilder(1, 2, "a\"b").locked(false).build()),
                List.of(PdsSpreadHelper.buildSpan(0, 0, 2, 1)), 3, 4);
        String encoded = PdsSpreadJsonBuilder.encodeForSpread(json);
        assertTrue(encoded.startsWith("base64"));
        assertEquals(json, PdsSpreadHelper.decodeSpreadJson(encoded));
        assertTrue(json.contains("\"1\":{\"2\":{\"value\":\"a\\\"b\",\"style\":{\"locked\":false}"), json);
        assertTrue(json.contains("\"spans\":[{\"row\":0,\"col\":0,\"rowCount\":2,\"colCount\":1}]"));
        // control characters are written escaped, so the JSON stays valid
        assertTrue(PdsSpreadJsonBuilder.buildSheetJson(List.of(new PdsSpreadControlHelper.CellBuilder(0, 0, "x\u0001").build()),
                List.of(), 1, 1).contains("\"value\":\"x\\u0001\""));
    }

    @Test
    void editConditionsAndComboParsing() {
        Map<String, Object> row = Map.of("a", "1", "b", "x");
        assertTrue(PdsSpreadHelper.evaluateEditCondition("a=1 && b IN x,y", row));
        assertFalse(PdsSpreadHelper.evaluateEditCondition("a!=1", row));
        List<String>[] items = PdsSpreadHelper.parseComboItems("A:优,B:良");
        assertEquals(List.of("优", "良"), items[0]);
        assertEquals(List.of("A", "B"), items[1]);
        assertEquals(3, PdsSpreadHelper.parseScaleFromFormat("#,##0.000", 2));
        assertEquals(0, new BigDecimal("12.5").compareTo(PdsSpreadHelper.toBigDecimal("12.5")));
    }
}
