/*
 * Checks the placeholder handling and template lookup used for supplier notices.
 * updateContentTplKey prefixes bare "{field}" placeholders with the entity key and "$".
 * getEntityKeySetByTpl and getEntryKeySetByTpl then parse the prefixed text back into entity keys
 * and first field segments. getVal formats single values, and getDocTpl(node, sendType) finds the
 * default enabled template.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.testsupport.StandInTest;

/** Supplier notice templates and placeholders (PdsNoticeTplUtil, PdsNoticeContentUtil, PdsDocTplUtil). */
class PdsNoticeTplUtilTest extends StandInTest {

    @Test
    void placeholdersArePrefixedWithTheEntityAndParsedBack() {
        String content = PdsNoticeContentUtil.updateContentTplKey(
                "{name} wins {entryentity.amount,2} on {currdate}; {src_project$bidname}", "src_decision");
        assertEquals("{src_decision$name} wins {src_decision$entryentity.amount,2} on {currdate}; {src_project$bidname}",
                content);
        // Entity keys come in order of first appearance, and unprefixed currdate gives none. Empty
        // content gives null rather than an empty set.
        assertEquals(List.of("src_decision", "src_project"), List.copyOf(PdsNoticeTplUtil.getEntityKeySetByTpl(content)));
        // Only the first path segment after "$" is kept, so entryentity.amount gives entryentity.
        assertEquals(Set.of("name", "entryentity", "bidname"), PdsNoticeTplUtil.getEntryKeySetByTpl(content));
        assertNull(PdsNoticeTplUtil.getEntityKeySetByTpl(""));

        DynamicObject org = create("bos_org", "name", "Org A");
        // A DynamicObject yields its name.
        assertEquals("Org A", String.valueOf(PdsNoticeTplUtil.getVal(null, org, null)));
        // A scale argument rounds 2.345 to 2.35 as a BigDecimal. Without one, trailing zeros are
        // dropped and a string "1.5" is returned.
        assertEquals(new BigDecimal("2.35"), PdsNoticeTplUtil.getVal(null, new BigDecimal("2.345"), "2"));
        assertEquals("1.5", PdsNoticeTplUtil.getVal(null, new BigDecimal("1.500"), null));
        // A boolean false becomes the text 否.
        assertEquals("否", PdsNoticeTplUtil.getVal(null, false, null));
    }

    @Test
    void defaultEnabledTemplateOfNodeAndSendTypeIsFound() {
        DynamicObject node = saved("pds_biznode", "number", "N1");
        DynamicObject other = saved("pds_biznode", "number", "N2");
        DynamicObject mail = saved("pds_extdata", "number", "email");
        // T0 is not default, T1 is on another node and T2 is disabled, so T3 is the only default
        // enabled template for N1 by email.
        saved("pds_doctpl", "number", "T0", "biznode", node, "sendtype", mail, "isdefault", "0");
        saved("pds_doctpl", "number", "T1", "biznode", other, "sendtype", mail, "isdefault", "1");
        saved("pds_doctpl", "number", "T2", "biznode", node, "sendtype", mail, "isdefault", "1", "enable", "0");
        long t3 = saved("pds_doctpl", "number", "T3", "biznode", node, "sendtype", mail, "isdefault", "1").getLong("id");

        assertEquals(t3, PdsDocTplUtil.getDocTpl("N1", "email").getLong("id"));
        // No template exists for send type sms, so the result is null.
        assertNull(PdsDocTplUtil.getDocTpl("N1", "sms"));
    }
}
