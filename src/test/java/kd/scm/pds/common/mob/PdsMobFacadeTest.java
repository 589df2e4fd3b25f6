/*
 * Covers two parts. First, PdsMobFacade.handleMobData runs every handler registered for a form.
 * Second, MobEntryWriterFactory chooses writers. The handlers extend PdsDataSourceMobAdapter,
 * which fetches rows through the configured data source. initContext names the target entry, and
 * setData writes the fetched rows into it. Two handlers are registered on the same form, so the
 * first test also checks that they run in order and that the second appends to the entry rather
 * than replacing it.
 */
package kd.scm.pds.common.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.scm.pds.common.datasource.PdsDataSourceExecutorTest;
import kd.scm.pds.common.datasource.PdsDataSourceMobAdapter;
import kd.scm.pds.common.datasource.PdsDataSourceResult;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsMobFacadeTest extends StandInTest {

    /**
     * Holds the context BatchHandler last received, so the test can inspect its extension data
     * after the facade returns; ModelHandler overrides setData and never sets it.
     */
    static PdsMobDataContext last;

    /** An app's handler: the data-source adapter fetches, setData writes through createEntry. */
    public static class BatchHandler extends PdsDataSourceMobAdapter {
        @Override
        public void initContext(PdsMobDataContext context) {
            context.setEntryEntity("items");
        }

        @Override
        public void setData(PdsMobDataContext context) {
            last = context;
            PdsMobUtils.createEntry(context);
        }
    }

    /** Same, written through the model, without qty. */
    public static class ModelHandler extends BatchHandler {
        @Override
        public void setData(PdsMobDataContext context) {
            // Excluding qty leaves that field at zero on the rows this handler writes, which is
            // why its rows read "M1/0" and "M2/0".
            context.setExcludedFields(Set.of("qty"));
            PdsMobUtils.createEntryForModel(context);
        }
    }

    @Test
    void handleMobDataFetchesThroughTheDataSourceAndFillsTheEntry() {
        DynamicObject src = PdsDataSourceExecutorTest.entity("test_srcbill");
        PdsDataSourceExecutorTest.srcBill(7, "1", "M1", "M2");
        // A type "1" config reading the billentry rows of source bills whose project matches the
        // main bill's project.
        PdsDataSourceExecutorTest.config("1", new Object[] {"targettype", "1", "targetkey", "test_mainbill",
                "srcbizobject", src, "sourcekey", "project", "mainkey", "project", "bizentrykey", "billentry"});
        register("test_mainbill", BatchHandler.class);
        // The second registration carries order 2 and must run after BatchHandler.
        register("test_mainbill", ModelHandler.class, 2);
        FormView view = new FormView("test_mainbill");
        DynamicObject bill = save(create("test_mainbill", "project", 7L));

        PdsMobFacade.handleMobData(view, "test_mainbill", bill);

        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("items")) {
            rows.add(row.getString("material.number") + "/" + row.getBigDecimal("qty").stripTrailingZeros());
        }
        // BatchHandler's rows with qty 1 come first, then ModelHandler's rows with qty 0, four
        // rows in all.
        assertEquals(List.of("M1/1", "M2/1", "M1/0", "M2/0"), rows);
        // The adapter stores the whole PdsDataSourceResult in the context's extension map under
        // EXT_KEY_FULLRESULT.
        assertTrue(last.getExt(PdsDataSourceMobAdapter.EXT_KEY_FULLRESULT) instanceof PdsDataSourceResult);
    }

    public static class CardWriter extends PdsCardEntryWriter {
    }

    @Test
    void writerFactoryUsesConfiguredWriterElseTheDefaultOfTheEntryType() {
        // An enabled pds_extplugin record (status C, enable "1") numbered pds_mob_writer_card that
        // names CardWriter; the factory must use it for type "1".
        saved("pds_extplugin", "number", "pds_mob_writer_card", "pluginname", CardWriter.class.getName(),
                "status", "C", "enable", "1");
        IMobEntryWriter card = MobEntryWriterFactory.resolve("1");
        assertTrue(card instanceof CardWriter);
        // A second resolve returns the very same instance, so the resolved writer is cached.
        assertSame(card, MobEntryWriterFactory.resolve("1"));
        assertEquals(PdsDynTableWriter.class, MobEntryWriterFactory.resolve("3").getClass());
        assertEquals(PdsMobTableWriter.class, MobEntryWriterFactory.resolve("2").getClass());
        // A null entry type falls back to PdsMobTableWriter, the same as type "2".
        assertEquals(PdsMobTableWriter.class, MobEntryWriterFactory.resolve(null).getClass());
    }
}
