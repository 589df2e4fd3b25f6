/*
 * Feeds DataImportService text in which each line is a header, the separator @PDS@ and a record's
 * JSON. It then checks each line's status and what ends up stored. Headers read entity,id,flag.
 * Records are exported to JSON with PdsDynamicObjHandler before they are deleted or changed, so
 * the import must recreate or overwrite them and resolve their base-data references against stored
 * records. One test passes a Reader and the other a list of lines.
 */
package kd.scm.pds.common.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.dataimport.handler.PdsDynamicObjHandler;
import kd.scm.pds.common.enums.ImportStatus;
import kd.scm.pds.common.testsupport.StandInTest;

class DataImportServiceTest extends StandInTest {

    /**
     * Serializes the record with a handler bound to pds_validatorconfig and puts the header and
     * separator in front; every line below is formed this way.
     */
    static String line(String header, DynamicObject obj) {
        PdsDynamicObjHandler handler = new PdsDynamicObjHandler();
        handler.forEntity("pds_validatorconfig");
        return header + "@PDS@" + handler.objectToJson(obj);
    }

    /**
     * The entitykey names the entity the lines are meant for, and the file name is passed
     * alongside it.
     */
    static Map<String, Object> param() {
        Map<String, Object> param = new HashMap<>();
        param.put("fileName", "flow_cfg_a1.json");
        param.put("entitykey", "pds_validatorconfig");
        return param;
    }

    @Test
    void importsNewAndExistingRecordsLineByLine() throws Exception {
        DynamicObject bizObject = saved("bos_entityobject", "number", "src_project");
        DynamicObject type = saved("pds_sourcetype", "number", "T");
        DynamicObject exported = saved("pds_validatorconfig", "number", "V1", "operation", "submit",
                "bizobject", bizObject);
        exported.getDynamicObjectCollection("sourcetype").addNew().set("fbasedataid", type);
        // Exported while V1 still exists and then deleted, so this line has to create a new
        // record.
        String newLine = line("pds_validatorconfig," + exported.getPkValue() + ",0", exported);
        DeleteServiceHelper.delete("pds_validatorconfig", new QFilter("id", "=", exported.getPkValue()).toArray());
        DynamicObject existing = saved("pds_validatorconfig", "number", "V2", "operation", "audit");
        // Same id as V2 but another operation, so its lines overwrite the stored record.
        DynamicObject changed = create("pds_validatorconfig", "number", "V2", "operation", "save");
        changed.set("id", existing.getPkValue());
        // Expected statuses in order: the new record and the overwrite succeed; the flag 1 header
        // and the four-part header are ignored; the other entity, the empty JSON and the line
        // without a separator fail.
        String text = String.join("\n", newLine,
                line("pds_validatorconfig," + existing.getPkValue() + ",0", changed),
                line("pds_validatorconfig," + existing.getPkValue() + ",1", changed),
                line("pds_validatorconfig,5,0,IGNORED", changed),
                line("pds_other,6,0", changed),
                "pds_validatorconfig,9,0@PDS@",
                "no separator");

        List<DataImportResponse> responses = new DataImportService().doImport(new StringReader(text), param());

        assertEquals(List.of(ImportStatus.SUCCESS, ImportStatus.SUCCESS, ImportStatus.IGNORED, ImportStatus.IGNORED,
                ImportStatus.FAILED, ImportStatus.FAILED, ImportStatus.FAILED),
                responses.stream().map(DataImportResponse::getStatus).collect(Collectors.toList()));
        // V1 is expected back under the number V1_a1, with flow_cfg_a1.json as the file name in
        // the params. Its base-data field and multi-select rows point at the same stored records
        // as before.
        DynamicObject imported = BusinessDataServiceHelper.loadSingle("pds_validatorconfig", "number,operation,bizobject,sourcetype",
                new QFilter("number", "=", "V1_a1").toArray());
        assertEquals("submit", imported.getString("operation"));
        assertEquals(bizObject.getPkValue(), imported.getDynamicObject("bizobject").getPkValue());
        assertEquals(type.getPkValue(), imported.getDynamicObjectCollection("sourcetype").get(0).get("fbasedataid_id"));
        assertEquals("save", BusinessDataServiceHelper.loadSingle(existing.getPkValue(), "pds_validatorconfig")
                .getString("operation"));
    }

    @Test
    void missingReferencedBaseDataFailsTheLine() {
        DynamicObject bizObject = saved("bos_entityobject", "number", "gone");
        DynamicObject exported = saved("pds_validatorconfig", "number", "V1", "bizobject", bizObject);
        // The referenced entity object is deleted after export, so the reference in the JSON no
        // longer resolves.
        String text = line("pds_validatorconfig,77,0", exported);
        DeleteServiceHelper.delete("bos_entityobject", new QFilter("id", "=", bizObject.getPkValue()).toArray());

        DataImportResponse response = new DataImportService().doImport(List.of(text), param()).get(0);
        assertEquals(ImportStatus.FAILED, response.getStatus());
        // The failure leaves no record under any V1_ number.
        assertTrue(BusinessDataServiceHelper.load("pds_validatorconfig", "id",
                new QFilter("number", "like", "V1_%").toArray()).length == 0);
    }
}
