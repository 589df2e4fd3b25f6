/*
 * Checks the helpers that open forms and read list selections. OpenFormUtils builds bill, list and
 * F7 show parameters, and each is read back as the last form shown on the view. ListSelectUtils
 * reads ids from the focused or selected rows. PdsHyperLinkUtils opens a target bill from a
 * clicked value, or posts a tip when no bill matches. ComboEditUtils turns combo metadata into
 * captions, maps and item lists.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.testsupport.StandInTest;

/** Opening forms, hyperlinks, list selection and combos (OpenFormUtils, PdsHyperLinkUtils, ListSelectUtils, ComboEditUtils). */
class OpenFormUtilsTest extends StandInTest {

    /**
     * Every opener shows its form on the view, so the newest show parameter is last in the list.
     */
    private static FormShowParameter last(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.get(shown.size() - 1);
    }

    @Test
    void openersFillTheShowParameters() {
        FormView view = new FormView("src_project");
        FormView open = new FormView("src_decision");
        // Id 0 leaves the pk unset, and a page id that belongs to no open view is not reused.
        OpenFormUtils.openBillPage(view, "src_decision", 0L, BillOperationStatus.EDIT, ShowType.Modal, null, null, "gone");
        BillShowParameter bill = (BillShowParameter) last(view);
        assertNull(bill.getPkId());
        assertFalse("gone".equals(bill.getPageId()));
        // The page id of the existing view is reused, as checked just below.
        OpenFormUtils.openBillPage(view, "src_decision", 5L, BillOperationStatus.VIEW, ShowType.Modal, null, null,
                open.getPageId());
        assertEquals(List.of(5L, open.getPageId()), List.of(((BillShowParameter) last(view)).getPkId(), last(view).getPageId()));

        QFilter filter = new QFilter("billstatus", "=", "C");
        // The "orderby" entry in the custom map becomes the list filter's order, and the QFilter
        // is passed through unchanged.
        OpenFormUtils.openListPage(view, "src_decision", ShowType.MainNewTabPage, Map.of("orderby", "billno desc"), filter, null);
        ListShowParameter list = (ListShowParameter) last(view);
        assertEquals("src_decision", list.getBillFormId());
        assertEquals("billno desc", list.getListFilterParameter().getOrderBy());
        assertEquals(filter, list.getListFilterParameter().getFilter());

        // "select_ids" becomes the preselected rows and "mustinput" sets the must-input flag.
        OpenFormUtils.openBaseF7Page(view, "bd_supplier", ShowType.Modal,
                Map.of("select_ids", new Object[] {7L}, "mustinput", true), null, null);
        ListShowParameter f7 = (ListShowParameter) last(view);
        // F7 pages open bos_listf7 over the given entity with a width of 800.
        assertEquals(List.of("bos_listf7", "bd_supplier", "800"),
                List.of(f7.getFormId(), f7.getBillFormId(), f7.getOpenStyle().getInlineStyleCss().getWidth()));
        assertTrue(f7.isLookUp() && f7.isMultiSelect() && f7.isMustInput());
        assertEquals(7L, f7.getSelectedRows()[0]);
    }

    @Test
    void hyperlinksAndListSelectionOpenTheTargetBill() {
        DynamicObject p1 = saved("src_project", "billno", "P1");
        DynamicObject d1 = saved("src_decision", "billno", "D1", "project", p1);
        DynamicObject d2 = saved("src_decision", "billno", "D2", "project", saved("src_project"));
        ListView list = new ListView("src_decision");
        // With nothing selected on the list, the first saved bill, d1, is expected.
        assertEquals(d1.getLong("id"), ListSelectUtils.selectOne(list));
        list.getBillList().setSelectedRows(new ListSelectedRowCollection());
        list.getBillList().getSelectedRows().add(new ListSelectedRow(d2.getPkValue()));
        list.getBillList().getSelectedRows().add(new ListSelectedRow(d1.getPkValue()));
        // The focused row, d1, decides selectOne even though d2 was selected first.
        list.getBillList().setFocusedRow(list.getBillList().getSelectedRows().get(1));
        // Given an entity and a field path, selectOne reads "project.id" from the focused bill,
        // giving p1.
        assertEquals(p1.getLong("id"), ListSelectUtils.selectOne(list, "src_decision", "project.id"));
        // The primary keys cover every selected row, not just the focused one.
        assertEquals(Set.of(d1.getLong("id"), d2.getLong("id")), ListSelectUtils.getListSelectPrimaryKeys(list));
        assertEquals("src_decision", ListSelectUtils.getEntityName(list));

        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, "billno", 0));
        // The clicked billno at row 0 is d1, so its project p1 opens in view mode on a new main
        // tab.
        PdsHyperLinkUtils.listOpenFormByBillId(list, args, "billno", "project", "src_project");
        // The click is cancelled so the default hyperlink action does not also run.
        assertTrue(args.isCancel());
        BillShowParameter opened = (BillShowParameter) last(list);
        assertEquals(List.of("src_project", p1.getPkValue(), BillOperationStatus.VIEW, ShowType.MainNewTabPage),
                List.of(opened.getFormId(), opened.getPkId(), opened.getBillStatus(), opened.getOpenStyle().getShowType()));

        DynamicObject withEntry = create("src_project");
        withEntry.getDynamicObjectCollection("entryentity").addNew().set("note", "X");
        // The second entry's note "D2" is the bill number that must lead to decision d2.
        withEntry.getDynamicObjectCollection("entryentity").addNew().set("note", "D2");
        save(withEntry);
        ListView projects = new ListView("src_project");
        projects.getBillList().setSelectedRows(new ListSelectedRowCollection());
        // The focused row names the entry and its second row, so the note is read from that row.
        projects.getBillList().setFocusedRow(new ListSelectedRow(withEntry.getPkValue(), "entryentity",
                withEntry.getDynamicObjectCollection("entryentity").get(1).getPkValue()));
        PdsHyperLinkUtils.listOpenFormByEntryBillNo(projects,
                new HyperLinkClickArgs(new HyperLinkClickEvent(projects, "note", 1)), "note", "src_decision");
        assertEquals(d2.getPkValue(), ((BillShowParameter) last(projects)).getPkId());

        FormView edit = new FormView("src_project");
        edit.getModel().createNewEntryRow("entryentity");
        // No src_decision has bill number "D9".
        edit.getModel().setValue("note", "D9", 0);
        PdsHyperLinkUtils.editOpenFormByEntryBillNo(edit, new HyperLinkClickEvent(edit, "note", 0), "note", "src_decision");
        // When no bill matches, no form opens and a notice of kind "tip" is posted instead.
        assertTrue(edit.getShownForms().isEmpty());
        assertEquals("tip", edit.getNotices().get(0).kind());
    }

    @Test
    void comboCaptionsAndItems() {
        DynamicObject mapper = create("pds_fieldmapper");
        // The caption for value "1" comes from the field's combo items.
        assertEquals("可用", ComboEditUtils.getComboKeyByValue(mapper, "enable", "1"));
        assertEquals("禁用", ComboEditUtils.getComboKeyValueMap("pds_fieldmapper", "enable").get("0").toString());
        assertEquals(Set.of("0", "1"), ComboEditUtils.getComboKeyValueMapFromEntry("pds_fieldmapper", "entryentity",
                "entryenable").keySet());
        // A field that is not a combo gives an empty map rather than failing.
        assertTrue(ComboEditUtils.getComboKeyValueMapFromEntry("pds_fieldmapper", "entryentity", "number").isEmpty());
        Map<String, String> map = new LinkedHashMap<>();
        map.put("b", "Bee");
        map.put("a", "Ay");
        // Items keep the map's insertion order, so "b" comes first.
        List<ComboItem> items = ComboEditUtils.getComboList(map);
        assertEquals("b", items.get(0).getValue());
        assertEquals("Ay", ComboEditUtils.getCombListNameByVale(items, "a"));
        // Entry fields are keyed as entry key, dot, field key, and their names join the two
        // captions with a dot.
        assertEquals("映射.源字段", ComboEditUtils.getCombListNameByVale(ComboEditUtils.getCombList("pds_fieldmapper"),
                "entryentity.sourcefield"));
    }
}
