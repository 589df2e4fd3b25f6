/*
 * Checks how PdsLinkManFacade picks one contact per supplier. For formal suppliers ("bd_supplier")
 * the expected source is, in order: the linkman entry row flagged default, then the first row,
 * then the header contact fields, then a user linked to the supplier's business partner. A
 * supplier with none of these gets no key in the result map. Registered suppliers ("src_supplier")
 * are expected to use their default "entry_link" row, else the header. Each test builds its rows
 * on an empty store through the StandInTest helpers.
 */
package kd.scm.pds.common.suplinkman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.testsupport.StandInTest;

class PdsLinkManFacadeTest extends StandInTest {

    /**
     * Appends one row to the unsaved supplier's "entry_linkman" entry; the caller must still save
     * the supplier. The post is fixed, so every row's "duty" is expected to read "经理".
     */
    private static void linkman(DynamicObject supplier, String name, String phone, boolean isDefault) {
        DynamicObject row = supplier.getDynamicObjectCollection("entry_linkman").addNew();
        row.set("contactperson", name);
        row.set("phone", phone);
        row.set("contactpersonpost", "经理");
        row.set("isdefault_linkman", isDefault);
    }

    @Test
    void supplierContactsComeFromEntryThenHeaderThenPartnerUser() {
        // byEntry has a header contact and two rows, the second flagged default; expecting "默认人"
        // shows the default flag beats both row order and the header.
        DynamicObject byEntry = create("bd_supplier", "name", "甲", "linkman", "头联系人");
        linkman(byEntry, "第一人", "111", false);
        linkman(byEntry, "默认人", "222", true);
        long entryId = save(byEntry).getLong("id");
        // No row is flagged default here, so the first (and only) row "首行人" is expected.
        DynamicObject byFirstRow = create("bd_supplier", "name", "乙");
        linkman(byFirstRow, "首行人", "333", false);
        long firstRowId = save(byFirstRow).getLong("id");
        long headerId = saved("bd_supplier", "name", "丙", "linkman", "头联系人", "bizpartner_phone", "444",
                "postal_code", "c@x.cn", "bizpartner_address", "北京").getLong("id");
        DynamicObject partner = saved("bos_bizpartner", "name", "伙伴");
        long userId = saved("bd_supplier", "name", "丁", "bizpartner", partner).getLong("id");
        DynamicObject older = saved("bos_user", "name", "旧用户", "phone", "555");
        DynamicObject newer = saved("bos_user", "name", "新用户", "phone", "666", "email", "n@x.cn");
        // Two partner users of the same partner. The expected contact is the one with the later
        // modifytime (2000 ms against 1000 ms) and usertype "2,3", giving "新用户" with phone "666".
        saved("bos_bizpartneruser", "user", older, "bizpartner", partner, "usertype", "3", "modifytime", new Date(1000));
        saved("bos_bizpartneruser", "user", newer, "bizpartner", partner, "usertype", "2,3", "modifytime", new Date(2000));
        long noneId = saved("bd_supplier", "name", "戊").getLong("id");

        Map<Long, Map<String, String>> found = PdsLinkManFacade
                .getSupplierLinkMans(Set.of(entryId, firstRowId, headerId, userId, noneId));

        assertEquals("默认人", found.get(entryId).get("linkman"));
        assertEquals("222", found.get(entryId).get("phone"));
        assertEquals("经理", found.get(entryId).get("duty"));
        assertEquals("首行人", found.get(firstRowId).get("linkman"));
        // The header keys are read from "bizpartner_phone" as phone, "postal_code" as email and
        // "bizpartner_address" as address.
        assertEquals(Map.of("linkman", "头联系人", "phone", "444", "email", "c@x.cn", "address", "北京"),
                Map.of("linkman", found.get(headerId).get("linkman"), "phone", found.get(headerId).get("phone"),
                        "email", found.get(headerId).get("email"), "address", found.get(headerId).get("address")));
        assertEquals("新用户", found.get(userId).get("linkman"));
        assertEquals("n@x.cn", found.get(userId).get("email"));
        // A supplier with no contact is absent from the map rather than mapped to an empty map.
        // The single-supplier call below returns an empty map for it instead.
        assertNull(found.get(noneId));
        assertEquals("666", PdsLinkManFacade.getSupplierLinkMan((Object) userId).get("phone"));
        assertTrue(PdsLinkManFacade.getSupplierLinkMan((Object) noneId).isEmpty());
    }

    @Test
    void registeredSupplierContactComesFromItsLinkEntryElseHeader() {
        DynamicObject reg = create("src_supplier", "name", "注册甲", "linkman", "头人");
        // Registered suppliers read "name1" and "mobile1" from their "entry_link" rows; "mobile1"
        // comes out under the key "phone".
        DynamicObject row = reg.getDynamicObjectCollection("entry_link").addNew();
        row.set("name1", "分录人");
        row.set("mobile1", "777");
        row.set("isdefault_link", true);
        long regId = save(reg).getLong("id");
        long headerId = saved("src_supplier", "name", "注册乙", "linkman", "头人", "phone", "888").getLong("id");

        assertEquals("777", PdsLinkManFacade.getRegSupplierLinkMan(regId).get("phone"));
        assertEquals("头人", PdsLinkManFacade.getRegSupplierLinkMan(headerId).get("linkman"));
        assertEquals("888", PdsLinkManFacade.getRegSupplierLinkMan(headerId).get("phone"));
    }
}
