/*
 * Tests the tender-side items (shared auditors, near tender times, shared supplier IPs and shared
 * contact data) and the IP-repeat query. One test saves tender, quote, enrollment, invitation and
 * bid-opening rows on one project and runs four items with log type "1". Another runs the contact
 * item on an application bill instead of a project. The last test registers the supplier-IP
 * verifier plugins and calls PdsConformUtils.conformQuery directly instead of runItems.
 */
package kd.scm.pds.common.conform;

import static kd.scm.pds.common.enums.ConformResultEnums.UNPASS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.conform.query.SrcConformQueryIPRepeat;
import kd.scm.pds.common.conform.supplierip.PdsConformQuoteSupplierIP;
import kd.scm.pds.common.conform.supplierip.PdsConformTenderSupplierIP;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/** Check items on the project's tender and quote bills and on the suppliers' contact data. */
class ConformTenderItemsTest extends ConformTestBase {

    @Test
    void sharedAuditorNearTimesSharedIpAndSharedPhoneFailOnlyTheirSuppliers() {
        DynamicObject project = saved("src_project", "billno", "P-1");
        DynamicObject a = saved("bd_supplier", "name", "甲");
        DynamicObject b = saved("bd_supplier", "name", "乙");
        DynamicObject c = saved("bd_supplier", "name", "丙");
        DynamicObject same = saved("bos_user", "name", "王审");
        // t0 is one day (86,400,000 ms) before now. T2 comes 10 minutes after T1 and Q1 comes 200
        // minutes after it, so only T1 and T2 fall within 60 minutes of each other.
        long t0 = new Date().getTime() - 86400000L;
        // T1 and T2 are both audited by 王审, so BidderRepeat names 甲 and 乙. 丙's quote bill has a
        // different auditor.
        saved("tnd_tenderbill", "billno", "T1", "project", project, "supplier", a, "billstatus", "C", "auditor", same,
                "billdate", new Date(t0), "supplierip", "127.0.0.1");
        saved("tnd_tenderbill", "billno", "T2", "project", project, "supplier", b, "billstatus", "C", "auditor", same,
                "billdate", new Date(t0 + 10 * 60000L), "supplierip", "127.0.0.1");
        saved("tnd_quotebill", "billno", "Q1", "project", project, "supplier", c, "billstatus", "C",
                "auditor", saved("bos_user", "name", "李审"), "billdate", new Date(t0 + 200 * 60000L),
                "supplierip", "127.0.0.3");
        saved("src_enrollsupplier", "billid", project.getLong("id"), "supplier", a, "supplierip", "127.0.0.1");
        saved("tnd_inviteletter", "project", project, "supplier", c, "supplierip", "127.0.0.3");
        // Phone 555 is shared by 甲 and 乙. 丙 has 777 and is not reported.
        String[][] contacts = {{"张", "555"}, {"王", "555"}, {"赵", "777"}};
        DynamicObject[] suppliers = {a, b, c};
        for (int i = 0; i < 3; i++) {
            saved("src_bidopensupplier", "billid", project, "supplier", suppliers[i], "istender", true,
                    "linkman", contacts[i][0], "phone", contacts[i][1]);
        }

        Map<String, DynamicObject> rows = runItems(project, "1", "BidderRepeat", "TenderTimeNearly", "SupplierIP",
                "LinkInfoRepeat");

        assertItem(rows.get("BidderRepeat"), UNPASS, 2, "以下供应商投标人重复：甲(王审)、乙(王审)。");
        assertItem(rows.get("TenderTimeNearly"), UNPASS, 2, "以下供应商报价时间差异在60分钟以内：甲_乙。");
        assertItem(rows.get("SupplierIP"), UNPASS, 3, "以下供应商IP疑似重复：甲(127.0.0.1)、乙(127.0.0.1)。");
        assertItem(rows.get("LinkInfoRepeat"), UNPASS, 2, "以下供应商联系信息重复：甲(555)、乙(555)。");
        assertEquals("T1,T2", detail("pds_tendertime_nearly", "entryentity.billno n").stream()
                .map(r -> r.getString("n")).collect(Collectors.joining(",")));
        assertEquals("1,2,2", detail("pds_conformsupip", "entryentity.type t").stream()
                .map(r -> r.getString("t")).collect(Collectors.joining(",")));
    }

    @Test
    void contactCheckOfAnApplicationReadsItsSupplierEntry() {
        // The application lists its suppliers in entrysupplier, where 甲 and 乙 share linkman 张 and
        // 丙 has 赵.
        DynamicObject apply = create("src_apply", "billno", "SA-1", "title", "资审");
        String[][] contacts = {{"甲", "张"}, {"乙", "张"}, {"丙", "赵"}};
        for (String[] contact : contacts) {
            DynamicObject row = apply.getDynamicObjectCollection("entrysupplier").addNew();
            row.set("supplier", saved("bd_supplier", "name", contact[0]));
            row.set("linkman", contact[1]);
        }
        apply = save(apply);

        Map<String, DynamicObject> rows = runItems(apply, "1", "LinkInfoRepeat");

        assertItem(rows.get("LinkInfoRepeat"), UNPASS, 2, "以下供应商联系信息重复：甲(张)、乙(张)。");
        // The detail row's source bill is the application itself.
        assertEquals(apply.getLong("id"), detail("pds_linkinforepeat", "entryentity.srcbillid i").get(0).getLong("i"));
    }

    @Test
    void ipQueryReportsTenderIpsSharedByDifferentSuppliers() {
        // Both verifier classes are saved as enabled, status "C" rows under the number
        // IPdsSupplierIPVerify.
        for (Class<?> verifier : new Class<?>[] {PdsConformTenderSupplierIP.class, PdsConformQuoteSupplierIP.class}) {
            saved("pds_extplugin", "number", "IPdsSupplierIPVerify", "pluginname", verifier.getName(), "status", "C",
                    "enable", "1");
        }
        DynamicObject project = saved("src_project", "billno", "P-1");
        DynamicObject a = saved("bd_supplier", "number", "S1", "name", "甲");
        DynamicObject b = saved("bd_supplier", "number", "S2", "name", "乙");
        saved("tnd_tenderbill", "project", project, "supplier", a, "supplierip", "127.0.0.1");
        saved("tnd_tenderbill", "project", project, "supplier", b, "supplierip", "127.0.0.1");
        saved("tnd_tenderbill", "project", saved("src_project"), "supplier", b, "supplierip", "127.0.0.9");
        saved("tnd_quotebill", "project", project, "supplier", a, "supplierip", "127.0.0.2");
        saved("tnd_quotebill", "project", project, "supplier", a, "supplierip", "127.0.0.2");

        ExtPluginContext context = PdsConformUtils.conformQuery(project, 0L, SrcConformQueryIPRepeat.class.getName());

        assertFalse(context.isVerifyOk());
        String message = context.getMessage().toString();
        assertTrue(message.startsWith("供应商投标IP重复：127.0.0.1:") && message.endsWith("。"), message);
        assertTrue(message.contains("S1_甲") && message.contains("S2_乙") && !message.contains("127.0.0.2"), message);
        assertEquals(1, context.getParamMap().get("count"));
    }
}
