/*
 * Checks that a BillExAndImportImpl subclass registered for src_project handles the entry-row
 * export and import. The test reuses the round trip in AbstractBillImportEditTest and counts the
 * calls to the service's addUniqueColumn.
 */
package kd.scm.pds.common.exandimport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.scm.pds.common.edit.AbstractBillImportEditTest;
import kd.scm.pds.common.testsupport.StandInTest;

class BillExAndImportImplTest extends StandInTest {

    /** The app's service for the project's entry rows, one row per material. */
    public static class MaterialKeyed extends BillExAndImportImpl {
        /**
         * Counts calls to addUniqueColumn. It is static because the service instance is built
         * outside the test, and it is reset before each run.
         */
        static int imports;

        @Override
        public void addUniqueColumn(List<String> uniqueColumnList) {
            imports++;
            uniqueColumnList.add("material");
        }
    }

    @Test
    void registeredServiceExportsAndImportsTheEntryRows() throws Exception {
        // The service is registered under a key ending in the form id src_project, the form the
        // round trip opens.
        register("ImAndExportService-src_project", MaterialKeyed.class);
        MaterialKeyed.imports = 0;
        AbstractBillImportEditTest.roundTrip();
        // A count above zero shows the registered service, not only the form plug-in, was asked
        // for the row key.
        assertTrue(MaterialKeyed.imports > 0);
    }
}
