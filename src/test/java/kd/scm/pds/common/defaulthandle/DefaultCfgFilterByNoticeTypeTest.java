/*
 * Checks that DefaultCfgFilterByNoticeType narrows file-scheme lookup to the notice's business
 * type. The test saves a pds_extfilter record whose one enabled entry row names the plug-in, then
 * asks SchemeFilterUtils.getFirstSchemeIdByBizObject for the first matching pds_filescheme, once
 * with a business type and once with a blank one.
 */
package kd.scm.pds.common.defaulthandle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extfilter.SchemeFilterUtils;
import kd.scm.pds.common.testsupport.StandInTest;

class DefaultCfgFilterByNoticeTypeTest extends StandInTest {

    @Test
    void fileSchemeMatchingKeepsTheSchemesOfTheNoticeBizType() {
        // The filter record is looked up by its number IFileSchemeFilter, the same text passed as
        // the last-but-one argument below, and applies to pds_filescheme base data.
        DynamicObject filter = create("pds_extfilter", "number", "IFileSchemeFilter", "basedata",
                saved("bos_entityobject", "number", "pds_filescheme"), "status", "C", "enable", "1");
        DynamicObject plugin = filter.getDynamicObjectCollection("entryentity").addNew();
        plugin.set("pluginname", DefaultCfgFilterByNoticeType.class.getName());
        plugin.set("entryenable", true);
        save(filter);
        // The non-matching scheme is saved first, so it is the first scheme found when no
        // condition is added.
        long other = saved("pds_filescheme", "biztype", "N2", "status", "C", "enable", "1").getLong("id");
        long hit = saved("pds_filescheme", "biztype", "N1", "status", "C", "enable", "1").getLong("id");
        DynamicObject notice = saved("src_placeonfile", "billno", "F1");
        Map<String, Object> params = new HashMap<>();

        // The business type arrives through the params map, not through the notice, which is saved
        // with only a bill number.
        params.put("biztype", "N1");
        assertEquals(hit, SchemeFilterUtils.getFirstSchemeIdByBizObject(null, notice, "pds_filescheme",
                "IFileSchemeFilter", params));
        // Without a notice type the plug-in adds no condition: the first scheme matches.
        params.put("biztype", " ");
        assertEquals(other, SchemeFilterUtils.getFirstSchemeIdByBizObject(null, notice, "pds_filescheme",
                "IFileSchemeFilter", params));
    }
}
