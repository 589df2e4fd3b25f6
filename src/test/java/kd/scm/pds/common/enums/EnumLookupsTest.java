/*
 * Checks code and name lookups on the pds enums. Some enums read their names from pds_extdata rows
 * of one extdata group, and the first test saves such rows to see that only that group is
 * consulted. The second test covers enums whose codes and names are fixed in the code.
 */
package kd.scm.pds.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.inviteenum.EnterpriseTypeEnum;
import kd.scm.pds.common.testsupport.StandInTest;

/** Codes and names of the enums; the SourceTypeEnums statics are run in util.SrcCompeteUtilsTest. */
class EnumLookupsTest extends StandInTest {

    @Test
    void resultNamesComeFromTheResultGroupOfExtData() {
        // Both PdsLettersTypeEnum and ResultStatusEnums resolve names from the rows of this group,
        // keyed by paramvalue.
        DynamicObject results = saved("pds_extdatagroup", "number", "C0223");
        saved("pds_extdata", "group", results, "paramvalue", "1", "name", "推荐");
        saved("pds_extdata", "group", results, "paramvalue", "7", "name", "资质不通过");
        // This row has value 2 but belongs to another group, so looking up 2 below gives an empty
        // string.
        saved("pds_extdata", "group", saved("pds_extdatagroup", "number", "C0999"), "paramvalue", "2", "name", "x");

        assertEquals("推荐", PdsLettersTypeEnum.getNameByValue("1"));
        assertEquals("资质不通过", ResultStatusEnums.getNameByValue("7"));
        assertEquals("", ResultStatusEnums.getNameByValue("2"));
        // fromVal maps 9 to PREWIN and falls back to UNKNOW for the unlisted 8.
        assertEquals(PdsLettersTypeEnum.PREWIN, PdsLettersTypeEnum.fromVal("9"));
        assertEquals(PdsLettersTypeEnum.UNKNOW, PdsLettersTypeEnum.fromVal("8"));
    }

    @Test
    void fixedEnumsMapCodesAndNamesBothWays() {
        assertEquals("PAYMENT", PdsBizNodeEnums.getName("24"));
        assertEquals("47", PdsBizNodeEnums.getValue("PURLISTCOSTPUR"));
        // The turn code 3 is named as the second bargaining round, and the unknown 99 falls back
        // to the first-round name.
        assertEquals("议价(2)", QuoteTurnsEnums.getTurnsName("3"));
        assertEquals("首轮", QuoteTurnsEnums.getTurnsName("99"));
        // Converting B to its name and back returns B.
        assertEquals("B", SrcVieReduceTypeEnum.getValueByName(SrcVieReduceTypeEnum.getNameByValue("B")));
        // A null code gives UNKNOW from getEnums, while an unknown code gives null from getName.
        assertEquals(QuestionTypeEnums.UNKNOW, QuestionTypeEnums.getEnums(null));
        assertNull(QuestionTypeEnums.getName("8"));
        // getNames puts a label before the names of the given codes and joins them with commas.
        assertEquals("主体性质:法人企业,个人", EnterpriseTypeEnum.getNames(Set.of("4", "1")));
    }
}
