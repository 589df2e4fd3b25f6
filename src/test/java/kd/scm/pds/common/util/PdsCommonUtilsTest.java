/*
 * Exercises the general helpers of PdsCommonUtils on in-memory bills. It covers value conversion
 * and string helpers, duplicate checks on entry rows, and copying of header, entry and sub-entry
 * values. It also covers copying driven by pds_fieldmapper records, loading, numbering, partial
 * updates and operations on src_project, and auditing of the bill tied to a flow node. Each test
 * builds its own records through the create, saved and save helpers of the base class. Results are
 * read back either from the returned objects or through BusinessDataServiceHelper.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsCommonUtilsTest extends StandInTest {

    /**
     * Creates an unsaved src_project named P1 with one entryentity row per note, in argument
     * order, so row numbers in messages follow the order of the notes.
     */
    private static DynamicObject project(String... notes) {
        DynamicObject obj = create("src_project", "name", "P1");
        for (String note : notes) {
            obj.getDynamicObjectCollection("entryentity").addNew().set("note", note);
        }
        return obj;
    }

    @Test
    void convertsValuesAndCollections() {
        assertEquals(12L, PdsCommonUtils.object2Long("12"));
        // A decimal string does not convert to a long, and the result is 0 rather than an
        // exception.
        assertEquals(0L, PdsCommonUtils.object2Long("12.5"));
        assertEquals(new BigDecimal("3.5"), PdsCommonUtils.object2BigDecimal("3.5"));
        // A blank value falls back to the default given as the second argument.
        assertEquals("x", PdsCommonUtils.object2String(" ", "x"));
        // Splitting four items by size 3 gives one full chunk and a remainder chunk holding the
        // single last item.
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 3), Arrays.asList(4)),
                PdsCommonUtils.splitList(Arrays.asList(1, 2, 3, 4), 3));
        // A limit of 4 keeps only the first of the two Chinese characters, while for ASCII a limit
        // of 2 keeps two characters.
        assertEquals("中", PdsCommonUtils.getSubString("中文", 4));
        assertEquals("ab", PdsCommonUtils.getSubString("abc", 2));
        // Parts are joined in order, and the null part adds nothing.
        assertEquals("12_src_project", PdsCommonUtils.buildString(12, "_", null, "src_project"));
        // The count is half of n rounded up: 5 gives 3, 7 gives 4 and 15 gives 8, while an even 4
        // gives exactly half, 2.
        assertEquals(Arrays.asList(3, 4, 8, 2), Arrays.asList(PdsCommonUtils.getMoreThanHalfCount(5),
                PdsCommonUtils.getMoreThanHalfCount(7), PdsCommonUtils.getMoreThanHalfCount(15),
                PdsCommonUtils.getMoreThanHalfCount(4)));
        assertEquals("submit", PdsCommonUtils.getReverseOpKey("unsubmit"));
        Set<String> codes = new HashSet<>();
        // The generated code is also added to the passed set, which lets a caller collect the
        // codes already handed out.
        String code = PdsCommonUtils.generateRandomCode(4, codes);
        assertEquals(4, code.length());
        assertTrue(codes.contains(code));
        assertEquals(Set.of(1L, 2L), PdsCommonUtils.getIntersectSet(Set.of(1L, 2L, 3L), Set.of(1L, 2L, 4L)));
        assertEquals("a,b", PdsCommonUtils.list2String(Arrays.asList("a", "b")));
        // Zero and negative ids are dropped, so only the positive 5 is kept.
        assertEquals(Set.of(5L), PdsCommonUtils.buildSet(0L, 5L, -1L));
    }

    @Test
    void repeatedEntryRowsAreReportedWithTheirRowNumbers() {
        // The notes are a, blank, b, a. Duplicates are found by the note value, and rows are
        // numbered by their 1-based position.
        DynamicObjectCollection rows = project("a", "", "b", "a").getDynamicObjectCollection("entryentity");
        Map<String, Object> result = PdsCommonUtils.isRepeatForEntry(rows, "note", null, null);
        assertEquals(Boolean.FALSE, result.get("succed"));
        // the fourth row repeats the first; the blank second row still counts as a row
        assertTrue(result.get("message").toString().contains("第4行"), result.get("message").toString());
        assertEquals(Boolean.TRUE, PdsCommonUtils.isRepeatForEntry(project("a", "b").getDynamicObjectCollection(
                "entryentity"), "note", null, null).get("succed"));
    }

    @Test
    void copiesHeaderEntryAndSubEntryValues() {
        DynamicObject supplier = saved("bd_supplier", "number", "S1", "name", "Sup");
        DynamicObject source = save(project("n1", "n2"));
        source.set("supplier", supplier);
        source.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity")
                .addNew().set("subnote", "deep");

        DynamicObject target = create("src_project");
        // Copies the listed properties but skips those in the excluded set, here name.
        PdsCommonUtils.copyDynamicObjectValue(source, target, Arrays.asList("name", "supplier", "entryentity"),
                Set.of("name"), -1);
        assertEquals(supplier.getPkValue(), target.getDynamicObject("supplier").getPkValue());
        // The excluded name is not copied, so it reads as empty on the target.
        assertEquals("", target.getString("name"));
        DynamicObjectCollection copied = target.getDynamicObjectCollection("entryentity");
        assertEquals(2, copied.size());
        // Changing a copied row leaves the source row as it was, which shows that entry rows are
        // copied rather than shared.
        copied.get(0).set("note", "changed");
        assertEquals("n1", source.getDynamicObjectCollection("entryentity").get(0).getString("note"));

        DynamicObject mapped = create("src_project");
        // Each mapping is written as source|target. Entry fields use entry.field on both sides,
        // and one target row is made per source row.
        PdsCommonUtils.copyDynamicObjectValue2(source, mapped, Arrays.asList("name|name",
                "entryentity.note|entryentity.note"), null, -1, null);
        assertEquals("P1", mapped.getString("name"));
        assertEquals("n2", mapped.getDynamicObjectCollection("entryentity").get(1).getString("note"));
        // New rows are numbered from 1 in seq, so the second row carries 2.
        assertEquals(2, mapped.getDynamicObjectCollection("entryentity").get(1).getInt("seq"));

        DynamicObject rows = create("src_project");
        rows.getDynamicObjectCollection("entryentity").addNew().set("note", "old");
        // With both flags true, the target's existing row old is not kept, and the result holds
        // only n1 and n2. Each copy records its source row's pk in entryentity_entryid.
        PdsCommonUtils.copyDynamicObjectEntryValue(null, source, "entryentity", rows, "entryentity", null, true, true);
        DynamicObjectCollection rowCopies = rows.getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList("n1", "n2"), Arrays.asList(rowCopies.get(0).getString("note"),
                rowCopies.get(1).getString("note")));
        assertEquals(source.getDynamicObjectCollection("entryentity").get(1).getPkValue(),
                rowCopies.get(1).getLong("entryentity_entryid"));

        // Excluded fields become null on the object itself, while unlisted fields such as supplier
        // stay.
        PdsCommonUtils.cleanExcludedFieldValue(source, Set.of("name"));
        assertNull(source.getString("name"));
        assertEquals(supplier.getPkValue(), source.getDynamicObject("supplier").getPkValue());
        Map<String, Object> values = new HashMap<>();
        values.put("name", "fromMap");
        // Each map key is set as a property of the same name on the object.
        PdsCommonUtils.setObjectValueFromMap(rows, values);
        assertEquals("fromMap", rows.getString("name"));
    }

    /**
     * Saves an enabled pds_fieldmapper from src_project to src_project. The pairs argument
     * alternates source and target field names, so its length must be even, and each pair becomes
     * one enabled entry row.
     */
    private static void mapper(String number, boolean isDefault, String status, String... pairs) {
        DynamicObject obj = create("pds_fieldmapper", "number", number, "sourcebill", "src_project",
                "targetbill", "src_project", "isdefault", isDefault, "status", status, "enable", "1");
        for (int i = 0; i < pairs.length; i += 2) {
            DynamicObject row = obj.getDynamicObjectCollection("entryentity").addNew();
            row.set("sourcefield", pairs[i]);
            row.set("targetfield", pairs[i + 1]);
            row.set("entryenable", "1");
        }
        save(obj);
    }

    @Test
    void fieldMapperConfigurationDrivesTheCopy() {
        // M2 is not default, M1 is default with status C, and M0 is default but has status A. The
        // lookups below show that only M1 is used as the default.
        mapper("M2", false, "C", "note", "note");
        mapper("M1", true, "C", "name", "name", "entryentity.note", "entryentity.note", "sumamount", "");
        mapper("M0", true, "A", "bizstatus", "bizstatus");

        // Only M1 is used. Its row with an empty target, sumamount, is left out of the pair list.
        assertEquals(Arrays.asList("name|name", "entryentity.note|entryentity.note"),
                PdsCommonUtils.getPropertiesFromFieldMapper2("src_project", "src_project"));
        // A lookup by number ignores the default flag and returns the source fields of M2.
        assertEquals(Arrays.asList("note"), PdsCommonUtils.getPropertiesFromFieldMapper("M2", null, null));
        // Fields are grouped by owner: header fields go under head, and entry fields go under
        // their entry key without the prefix. Here sumamount still appears under head even though
        // its target is empty.
        Map<String, List<String>> byEntry = PdsCommonUtils.getPropertiesMapFromFieldMapper(null, "src_project",
                "src_project", null);
        assertEquals(Arrays.asList("name", "sumamount"), byEntry.get("head"));
        assertEquals(Arrays.asList("note"), byEntry.get("entryentity"));
        // When no mapper exists for the pair of bills, the result is null rather than an empty
        // list.
        assertNull(PdsCommonUtils.getFieldMapperRows("src_project", "other"));

        DynamicObject source = save(project("n1"));
        DynamicObject target = saved("src_project", "name", "T");
        Map<String, DynamicObject> sources = new HashMap<>();
        Map<String, DynamicObject> targets = new HashMap<>();
        // Loads both bills by id, keeps them in the passed maps and applies the default mapper to
        // the target.
        PdsCommonUtils.copyDynamicObjectValueByFieldMap("src_project", source.getLong("id"), sources,
                "src_project", target.getLong("id"), targets);
        // Target cache keys are the id, an underscore and the entity name.
        DynamicObject changed = targets.get(target.getLong("id") + "_src_project");
        assertEquals("P1", changed.getString("name"));
        assertEquals("n1", changed.getDynamicObjectCollection("entryentity").get(0).getString("note"));
    }

    @Test
    void loadsSavesNumbersAndOperatesBills() {
        DynamicObject a = saved("src_project", "name", "A", "billno", "N1", "purdept", saved("bos_org", "name", "D"));
        saved("src_project", "name", "B", "billno", "N2");
        assertEquals(1, PdsCommonUtils.loadBillObjsByQFilter("src_project", new QFilter("name", "=", "A")).length);
        assertEquals(0L, PdsCommonUtils.loadBillObjByQFilter("src_project", new QFilter("name", "=", "X"), null)
                .getLong("id"));

        // The code-rule registry is static, so it is cleared before and after use to keep this
        // rule out of other tests.
        CodeRuleServiceHelper.clear();
        CodeRuleServiceHelper.putCodeRule("src_project", "N");
        DynamicObject c = create("src_project", "name", "C", "billno", "N2");
        // The preset billno N2 is replaced from the rule with prefix N, and the first number
        // issued is N000001.
        PdsCommonUtils.setBillNo("src_project", c);
        assertEquals("N000001", c.getString("billno"));
        PdsCommonUtils.saveDynamicObjects(c);
        CodeRuleServiceHelper.clear();
        // the project's base info shares its table: only its own fields are written
        PdsCommonUtils.updateObjectValue("src_project_base", new QFilter("billno", "=", "N1"), Map.of("amount", BigDecimal.TEN));
        DynamicObject updated = BusinessDataServiceHelper.loadSingle(a.getPkValue(), "src_project");
        assertEquals(BigDecimal.TEN, updated.getBigDecimal("amount"));
        // Fields not in the update map, including the referenced purdept, remain as saved.
        assertEquals("A D", updated.getString("name") + " " + updated.getString("purdept.name"));

        // Submit succeeds and sets the stored billstatus to B.
        OperationResult submitted = PdsCommonUtils.doOperation(a, "submit");
        assertTrue(submitted.isSuccess());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(a.getPkValue(), "src_project").getString("billstatus"));
        // Unaudit fails on a bill that is submitted but not audited.
        assertFalse(PdsCommonUtils.doOperation(a, "unaudit").isSuccess());
        // Id 0 loads no bill, so no operation runs and the result is null.
        assertNull(PdsCommonUtils.doOperation("src_project", 0L, "audit", null));
        assertEquals("standin", PdsCommonUtils.getIsvId());
    }

    @Test
    void auditsTheNodeBillOnlyWhenTheProjectFlowHasTheNode() {
        DynamicObject entityObj = saved("bos_entityobject", "number", "src_project", "name", "n");
        DynamicObject node = saved("pds_biznode", "number", "NODE1", "bizobject", entityObj);
        DynamicObject bill = saved("src_project", "name", "node bill");
        // The node is found through the entity number of its bizobject.
        assertEquals("NODE1", PdsCommonUtils.getNodeNoByEntityName("src_project"));
        assertEquals(node.getLong("id"), PdsCommonUtils.getNodeIdByEntityName("src_project"));

        DynamicObject otherFlow = create("src_project");
        otherFlow.getDynamicObjectCollection("entrymainflow").addNew().set("bizobject", "NODE9");
        // The flow row names a different node, so nothing is audited and the result is null.
        assertNull(PdsCommonUtils.auditCurrentNode(bill.getLong("id"), otherFlow, "src_project"));

        DynamicObject flow = create("src_project");
        flow.getDynamicObjectCollection("entrymainflow").addNew().set("biznode", node);
        // When a flow row's biznode is the node of the bill's entity, the bill is audited to
        // status C, and unaudit brings it back to A.
        assertTrue(PdsCommonUtils.auditCurrentNode(bill.getLong("id"), flow, "src_project").isSuccess());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "src_project").getString("billstatus"));
        PdsCommonUtils.unAuditCurrentNode(bill.getLong("id"), flow, "src_project");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "src_project").getString("billstatus"));
    }
}
