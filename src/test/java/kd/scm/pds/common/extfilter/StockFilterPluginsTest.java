/*
 * Checks the stock extension filters that ExtFilterUtils builds from a pds_extfilter scheme, plus
 * the purchase-list supplier-count filter. schemeWithPlugins saves a scheme whose entry rows name
 * plugin classes. getExtFilterByPlugin combines those plugins into one QFilter, using the scheme
 * number and a param map of bill values. passes then evaluates that QFilter in memory against a
 * record built from key/value pairs. This lets each test state which field values a filter admits
 * without querying stored rows.
 */
package kd.scm.pds.common.extfilter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.comfilter.ExtFilterByBizObject;
import kd.scm.pds.common.extfilter.comfilter.ExtFilterByBizType;
import kd.scm.pds.common.extfilter.comfilter.ExtFilterByOpUser;
import kd.scm.pds.common.extfilter.comfilter.ExtFilterByScoreType;
import kd.scm.pds.common.extfilter.comfilter.ExtFilterBySourceClass;
import kd.scm.pds.common.extfilter.comfilter.ExtFilterByTenderType;
import kd.scm.pds.common.extfilter.winrule.WinruleFilterByScourceType1;
import kd.scm.pds.common.extfilter.winrule.WinruleFilterByScourceType2;
import kd.scm.pds.common.extfilter.winrule.WinruleFilterByScourceType3;
import kd.scm.pds.common.testsupport.StandInTest;

class StockFilterPluginsTest extends StandInTest {

    /**
     * Saves a scheme with status C and enable 1. It gets one entryentity row per plugin class,
     * holding the class's fully qualified name with entryenable set to true. The rows follow the
     * order of the varargs.
     */
    static void schemeWithPlugins(String number, Class<?>... plugins) {
        DynamicObject scheme = create("pds_extfilter", "number", number, "status", "C", "enable", "1");
        for (Class<?> plugin : plugins) {
            DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
            row.set("pluginname", plugin.getName());
            row.set("entryenable", true);
        }
        save(scheme);
    }

    /** Whether a record with these values (a list = the ids of a multi-basedata field) passes the filter. */
    static boolean passes(QFilter filter, Object... keyValues) {
        // keyValues alternates property name and value. An odd count would read past the end at
        // keyValues[i + 1] and throw.
        Map<String, Object> record = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            record.put((String) keyValues[i], keyValues[i + 1]);
        }
        // The reader given to filter.test turns every property into a list. A List value is passed
        // as is, as the ids of a multi-basedata field. A missing key becomes an empty list, and
        // any other value becomes a one-element list. For example, "scoretype", "2" reads as
        // List.of("2").
        return filter.test(p -> record.get(p) instanceof List ? (List<Object>) record.get(p)
                : null == record.get(p) ? List.of() : List.of(record.get(p)));
    }

    @Test
    void commonFiltersMatchTheBillAndUser() {
        // The scheme number IFileSchemeFilter is also the key later passed to
        // getExtFilterByPlugin, so the six plugins here are exactly the ones combined.
        schemeWithPlugins("IFileSchemeFilter", ExtFilterByBizObject.class, ExtFilterByBizType.class,
                ExtFilterByOpUser.class, ExtFilterByScoreType.class, ExtFilterBySourceClass.class,
                ExtFilterByTenderType.class);
        // User id 7 is the value the op-user plugin requires in opuser.fbasedataid, which is why
        // the match record lists 7 there.
        RequestContext.getOrCreate().setCurrUserId(7L);
        DynamicObject type = saved("pds_sourcetype", "number", "T");
        // The same pds_sourcetype object serves as both sourceclass and biztype. Its id is
        // therefore what both the sourceclass check and the biztypescope check must find.
        DynamicObject project = saved("src_project", "scoretype", "2", "sourceclass", type, "biztype", type);
        Map<String, Object> param = new HashMap<>();
        param.put("project", project);
        param.put("bizobject", "src_project");
        param.put("tendertype", "open");
        QFilter filter = ExtFilterUtils.getExtFilterByPlugin("pds_extfilter", "IFileSchemeFilter", null, param);

        // The biztypescope list holds the type id plus an unrelated 9. This shows that a scope
        // only has to contain the id, not equal it.
        long id = type.getLong("id");
        Object[] match = {"bizobject.number", "src_project", "biztypescope.fbasedataid", List.of(id, 9L),
                "opuser.fbasedataid", List.of(7L), "scoretype", "2", "sourceclass", id, "tendertype", "open"};
        assertTrue(passes(filter, match));
        // Empty scopes match everything; a different user or score type does not.
        assertTrue(passes(filter, "bizobject.number", "src_project", "scoretype", "", "sourceclass", 0L, "tendertype", ""));
        // Index 7 holds the opuser.fbasedataid value. Swapping 7 for 8 breaks only the user check,
        // and the whole filter then rejects the record.
        match[7] = List.of(8L);
        assertFalse(passes(filter, match));
        // Score type 3 differs from the project's 2, so the record fails even though every other
        // scope key is absent.
        assertFalse(passes(filter, "bizobject.number", "src_project", "scoretype", "3"));
    }

    /** The source types are rows of pds_extdata in their fixed group. */
    static void sourceTypes(SourceTypeEnums... types) {
        // Each enum constant becomes a row whose id and number are the constant's id and value.
        // All rows share one group value.
        for (SourceTypeEnums type : types) {
            saved("pds_extdata", "id", type.getId(), "number", type.getValue(), "group", 768569953778438144L);
        }
    }

    @Test
    void winRulesPerSourceType() {
        // Only these three source types exist as rows. The later id 0 therefore matches none of
        // them.
        sourceTypes(SourceTypeEnums.ENQUIRY, SourceTypeEnums.BID, SourceTypeEnums.SELL_OFF);
        schemeWithPlugins("IWinRule", WinruleFilterByScourceType1.class, WinruleFilterByScourceType2.class,
                WinruleFilterByScourceType3.class);
        Map<String, Object> param = new HashMap<>();
        param.put("sourcetype", SourceTypeEnums.ENQUIRY.getId());
        // For the enquiry id, C010901 passes and C010905 is excluded. The bid id reverses both
        // results, and the sell-off id admits C010906.
        QFilter enquiry = ExtFilterUtils.getExtFilterByPlugin("pds_extfilter", "IWinRule", null, param);
        assertFalse(passes(enquiry, "number", "C010905"));
        assertTrue(passes(enquiry, "number", "C010901"));
        param.put("sourcetype", SourceTypeEnums.BID.getId());
        QFilter bid = ExtFilterUtils.getExtFilterByPlugin("pds_extfilter", "IWinRule", null, param);
        assertTrue(passes(bid, "number", "C010905"));
        assertFalse(passes(bid, "number", "C010901"));
        param.put("sourcetype", SourceTypeEnums.SELL_OFF.getId());
        assertTrue(passes(ExtFilterUtils.getExtFilterByPlugin("pds_extfilter", "IWinRule", null, param), "number", "C010906"));
        param.put("sourcetype", 0L);
        // A source type with no row gives back null rather than a filter that rejects everything.
        // Callers must handle the null.
        assertNull(ExtFilterUtils.getExtFilterByPlugin("pds_extfilter", "IWinRule", null, param));
    }

    @Test
    void materialsWithTooFewValidSuppliers() {
        // Two header rows with billtype 1 act as the materials. The quote rows with billtype 2
        // point back to them through purlist.
        long project = saved("src_project", "name", "P").getLong("id");
        DynamicObject enough = saved("src_purlistf7", "project", project, "billtype", "1");
        DynamicObject tooFew = saved("src_purlistf7", "project", project, "billtype", "1");
        // Each header gets its own id in purlist and is saved again. The quote rows and the header
        // then share one purlist value.
        for (DynamicObject material : List.of(enough, tooFew)) {
            material.set("purlist", material);
            save(material);
        }
        // Each triple gives the material, the supplier number and the entrystatus. enough has
        // quotes in B and C, and tooFew has quotes in B and A. With a minimum of 2, tooFew is
        // selected and enough is not, so the quote in status A is not counted as valid.
        for (Object[] quote : new Object[][] {{enough, "S1", "B"}, {enough, "S2", "C"}, {tooFew, "S3", "B"}, {tooFew, "S4", "A"}}) {
            saved("src_purlistf7", "project", project, "billtype", "2", "purlist", quote[0], "isdiscarded", "0",
                    "supplier", saved("bd_supplier", "number", quote[1]), "entrystatus", quote[2], "entrystatus2", "A");
        }
        // This scheme carries the quoteSupplierNum parameter with value 2. The context's param map
        // has no number yet, and the filter still reads this scheme.
        DynamicObject scheme = create("pds_extfilter", "number", "src_materialend_filter", "status", "C", "enable", "1");
        DynamicObject para = scheme.getDynamicObjectCollection("entryentity_para").addNew();
        para.set("parameter", saved("pds_extdata", "number", "quoteSupplierNum"));
        para.set("paramvalue", "2");
        save(scheme);
        ExtFilterContext context = new ExtFilterContext();
        context.setProjectObj(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(project, "src_project"));

        // getQFilter returns a map with the filter under "qfilter". That filter matches the ids of
        // headers below the minimum.
        QFilter filter = (QFilter) new kd.scm.pds.common.extfilter.purlistend.ExtFilterByValidSupplierNum()
                .getQFilter(context).get("qfilter");
        assertTrue(passes(filter, "id", tooFew.getLong("id")));
        assertFalse(passes(filter, "id", enough.getLong("id")));

        // quoteSupplierType 3 takes the minimum from the project's win rule (validqty)
        scheme = create("pds_extfilter", "number", "rule_filter", "status", "C", "enable", "1");
        para = scheme.getDynamicObjectCollection("entryentity_para").addNew();
        para.set("parameter", saved("pds_extdata", "number", "quoteSupplierType"));
        para.set("paramvalue", "3");
        save(scheme);
        // The rule row shares the project id. Its validqty of 3 is above the two valid suppliers
        // of enough, so enough now passes.
        saved("src_project_rule", "id", project, "validqty", 3);
        // Putting rule_filter under number in the param map makes the filter read the second
        // scheme, whose quoteSupplierType is 3.
        context.getParamMap().put("number", "rule_filter");
        filter = (QFilter) new kd.scm.pds.common.extfilter.purlistend.ExtFilterByValidSupplierNum()
                .getQFilter(context).get("qfilter");
        assertTrue(passes(filter, "id", enough.getLong("id")));
    }
}
