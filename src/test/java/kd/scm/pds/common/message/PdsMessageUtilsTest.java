/*
 * Exercises the notice helpers of PdsMessageUtils against fixtures inherited from NoticeTestBase
 * (project, alpha, beta, pub, boss, flow, STOP and the create, save, load, saved, docTpl and
 * context helpers). Each test first saves the bills and templates the helpers read. It then puts a
 * bill on an ExtPluginContext and runs the flow-parameter parsers that fill a PdsMessageContext,
 * and only after that creates or looks up the notice. The tests share state only through saved
 * records and the mutable project and flow fixtures, which they change and save again.
 */
package kd.scm.pds.common.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/** Headless notice creation, flow-parameter parsing and source-type mappings (PdsMessageUtils). */
class PdsMessageUtilsTest extends NoticeTestBase {

    /** The project's supplier-invite component with one row per supplier: invited, discarded, aptitude. */
    DynamicObject inviteComponent(Object... rows) {
        // The component is tied to the project by the project id in string form under parentid,
        // and entitykey repeats the component's own entity name.
        DynamicObject comp = create("src_supplier_invite", "parentid", String.valueOf(id(project)),
                "entitykey", "src_supplier_invite");
        // Arguments are consumed four at a time (supplier, invite flag, discard flag, aptitude
        // value), so callers must pass a multiple of four; for example, twelve arguments give
        // three rows.
        for (int i = 0; i < rows.length; i += 4) {
            DynamicObject row = comp.getDynamicObjectCollection("entrysupplier").addNew();
            row.set("suppliertype", "bd_supplier");
            row.set("supplier", rows[i]);
            row.set("isinvite", rows[i + 1]);
            row.set("isdiscard", rows[i + 2]);
            row.set("isaptitude", rows[i + 3]);
        }
        return save(comp);
    }

    @Test
    void notifyStepCreatesTheInviteNoticeOnceThenFindsIt() {
        registerInitBase();
        DynamicObject tpl = docTpl("T1", "src_project", "C020301", "4",
                "<p>Dear {supplier}: {bidname} closes {stopbiddate}. {publisher} {publisherphone}</p>");
        DynamicObject gamma = saved("bd_supplier", "name", "Gamma");
        // All three suppliers are invited, but beta is discarded and gamma carries aptitude "2";
        // the assertions below expect alpha alone on the notice.
        inviteComponent(alpha, true, false, "0", beta, true, true, "0", gamma, true, false, "2");
        DynamicObject supUser = saved("pur_supuser", "supplier", alpha);
        // The invite bill links alpha to its supplier user, which the test expects to reappear as
        // the supplieruser of alpha's notice row.
        DynamicObject invite = create("src_supplierinvite", "billid", id(project), "supplier", alpha);
        invite.getDynamicObjectCollection("supplieruser").addNew().set("fbasedataid", supUser);
        save(invite);

        ExtPluginContext ext = new ExtPluginContext();
        ext.setBillObj(load(project));
        String[] params = {"1", "4"};
        // Both gates must pass before a notice is built: the bill needs letters, and the flow
        // parameters {"1", "4"} match.
        assertTrue(PdsMessageUtils.isNeedSendLetters(ext) && PdsMessageUtils.isMatchFlowParam(ext, params));
        PdsMessageContext ctx = context(load(project), "src_project", id(project), "4");
        // Fills the context's letter-type map; this must run before getOrCreateNotifySupObj, which
        // builds letter rows from it.
        PdsMessageUtils.getLettersType_sendTypesMap(ext, ctx, "notify", params);
        long noticeId = id(PdsMessageUtils.getOrCreateNotifySupObj(ctx));

        // The create call also leaves the notice as the context's bill object, so reloading it
        // shows what was stored.
        DynamicObject notice = load(ctx.getBillObj());
        assertEquals(noticeId, id(notice));
        assertEquals(id(project), notice.getLong("project.id"));
        assertEquals("src_project", notice.getString("srcbilltype"));
        assertEquals("A", notice.getString("billstatus"));
        // The invite title is the project's bid name followed by the invite letter-type name.
        assertEquals("Pump" + PdsLettersTypeEnum.INVITE.getName(), notice.getString("invitetitle"));
        assertEquals(id(pub), notice.getLong("publisher.id"));
        assertEquals(Set.of(id(pub), id(boss)), notice.getDynamicObjectCollection("copypeople").stream()
                .map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toSet()));
        assertEquals("tnd_inviteletter", notice.getString("entityname"));
        assertTrue(notice.getString("title").contains("P-01"));
        assertEquals(id(tpl), notice.getLong("inviteportaltpl.id"));
        DynamicObjectCollection sups = notice.getDynamicObjectCollection("supplierentry");
        assertEquals(1, sups.size());
        assertEquals(id(alpha), sups.get(0).getLong("supplier.id"));
        assertEquals("Al", sups.get(0).getString("linkman"));
        assertEquals(id(supUser), sups.get(0).getDynamicObjectCollection("supplieruser").get(0).getLong("fbasedataid_id"));
        DynamicObject letter = notice.getDynamicObjectCollection("lettersentry").get(0);
        assertEquals("4", letter.getString("letterstype"));
        assertEquals(notice.getString("invitetitle"), letter.getString("portaltitle"));
        // The stop date is expected in yyyy-MM-dd HH:mm:ss form, so every placeholder is filled:
        // "Dear Alpha: Pump closes <STOP>. Pub 138".
        String stop = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(STOP);
        assertEquals("<p>Dear Alpha: Pump closes " + stop + ". Pub 138</p>", letter.getString("portalcontent"));

        // A fresh context for the same project and letter type must return the existing notice,
        // and the store must still hold only one.
        PdsMessageContext again = context(load(project), "src_project", id(project), "4");
        assertEquals(noticeId, id(PdsMessageUtils.getOrCreateNotifySupObj(again)));
        assertEquals(1, QueryServiceHelper.query("pds_noticesupplier", "id", new QFilter[0]).size());
        // The id-based lookup finds the notice when its flag is false and returns null when it is
        // true; the bill-based overload with letter type "1" finds nothing.
        assertEquals(noticeId, PdsMessageUtils.queryNotifySupObj(id(project), "src_project", Set.of("4"), false).getLong("id"));
        assertNull(PdsMessageUtils.queryNotifySupObj(id(project), "src_project", Set.of("4"), true));
        assertNull(PdsMessageUtils.queryNotifySupObj(load(project), "1", false));
    }

    @Test
    void notifyStepBuildsTheNoticesOfABidPublishAndOfAContract() {
        registerInitBase();
        docTpl("B1", "src_bidpublish", "C020301", "4", "<p>{supplier}: {billno}</p>");
        docTpl("C1", "src_contract", "C020301", "1", "<p>{supplier} wins {billno}</p>");
        // The bid publish bill shares the project's id and points at the flow, and the bid-open
        // supplier row supplies alpha as its recipient.
        DynamicObject publish = save(create("src_bidpublish", "id", id(project), "billno", "BP-1", "srctype", flow));
        saved("src_bidopensupplier", "billid", id(project), "suppliertype", "bd_supplier", "supplier", alpha);
        ExtPluginContext ext = new ExtPluginContext();
        ext.setBillObj(load(publish));
        assertTrue(PdsMessageUtils.isNeedSendLetters(ext));
        PdsMessageContext ctx = context(load(publish), "src_bidpublish", id(project), "4");
        PdsMessageUtils.getLettersType_sendTypesMap(ext, ctx, "notify", new String[] {"1"});
        DynamicObject notice = load(PdsMessageUtils.getOrCreateNotifySupObj(ctx));
        // With letter type "4" taken from the context, the template's supplier and bill-number
        // placeholders become "Alpha: BP-1".
        assertEquals("<p>Alpha: BP-1</p>", notice.getDynamicObjectCollection("lettersentry").get(0).getString("portalcontent"));

        DynamicObject contract = save(create("src_contract", "id", id(project), "billno", "CT-1"));
        // For a contract, the recipient comes from a price-list row with entrystatus "C" and
        // result "1", here beta.
        saved("src_purlistf7", "project", project, "entrystatus", "C", "result", "1", "suppliertype", "bd_supplier",
                "supplier", beta);
        // The same ExtPluginContext is reused; only its bill is swapped before the second run.
        ext.setBillObj(load(contract));
        ctx = context(load(contract), "src_contract", id(project), "1");
        PdsMessageUtils.getLettersType_sendTypesMap(ext, ctx, "notify", new String[] {"1"});
        notice = load(PdsMessageUtils.getOrCreateNotifySupObj(ctx));
        assertEquals("src_contract", notice.getString("srcbilltype"));
        assertEquals("<p>Beta wins CT-1</p>", notice.getDynamicObjectCollection("lettersentry").get(0).getString("portalcontent"));
    }

    @Test
    void flowParametersChooseLetterTypesTemplatesAndWinDetail() {
        ExtPluginContext ext = new ExtPluginContext();
        ext.setBillObj(save(create("src_decision", "project", project)));
        assertTrue(PdsMessageUtils.isNeedSendLetters(ext));
        // A decision bill needs letters, yet the flow parameter "0" does not match.
        assertFalse(PdsMessageUtils.isMatchFlowParam(ext, new String[] {"0"}));
        PdsMessageContext msg = new PdsMessageContext();
        PdsMessageUtils.getLettersType_sendTypesMap(ext, msg, "notify", new String[] {"1"});
        // With one parameter the map holds letter type "1" on portal; a second parameter "1,3"
        // adds each comma-separated letter type, also on portal.
        assertEquals(Map.of("1", "portal"), msg.getLettersType_sendTypesMap());
        PdsMessageUtils.getLettersType_sendTypesMap(ext, msg, "notify", new String[] {"1", "1,3"});
        assertEquals(Map.of("1", "portal", "3", "portal"), msg.getLettersType_sendTypesMap());

        DynamicObject chosen = docTpl("T9", "src_decision", "C020301", "1", "x");
        DynamicObject fallback = docTpl("T0", "src_decision", "C020301", "3", "y");
        // The third parameter pairs letter type with template number as "type|number". Only "1|T9"
        // adds a key ("1_portal"), while "3|NONE" and the malformed "bad" add nothing.
        PdsMessageUtils.getLettersTypeSendType_tplObjMap(ext, msg, "notify", new String[] {"1", "1,3", "1|T9,3|NONE,bad"});
        assertEquals(Set.of("1_portal"), msg.getLettersTypeSendType_tplObjMap().keySet());
        msg.setBillObj(create("pds_noticesupplier", "project", project));
        // Letter type "1" resolves to the chosen T9. Letter type "3", which has no chosen
        // template, falls back to T0, registered for this source bill and letter type.
        assertEquals(id(chosen), id(PdsMessageUtils.getDocTplObj(msg, "src_decision", "1", "C020301")));
        assertEquals(id(fallback), id(PdsMessageUtils.getDocTplObj(msg, "src_decision", "3", "C020301")));

        // A fourth parameter of "1" turns on the win-detail-only flag, and it stays on after a
        // call whose array has no fourth element.
        PdsMessageUtils.getOnlyShowWinDetail(ext, msg, "notify", new String[] {"1", "", "", "1"});
        assertTrue(msg.isOnlyShowWinDetail());
        PdsMessageUtils.getOnlyShowWinDetail(ext, msg, "notify", new String[] {"1"});
        assertTrue(msg.isOnlyShowWinDetail());

        ext.setBillObj(load(project));
        // The project's default letter type is "4". Turning off isneedinvite on the flow, or using
        // a project saved without fields, makes isNeedSendLetters false.
        assertEquals("4", PdsMessageUtils.getDefaultLettersType(ext));
        flow.set("isneedinvite", false);
        save(flow);
        ext.setBillObj(load(project));
        assertFalse(PdsMessageUtils.isNeedSendLetters(ext));
        ext.setBillObj(saved("src_project"));
        assertFalse(PdsMessageUtils.isNeedSendLetters(ext));
    }

    /**
     * Appends a main-flow row to the bill, with a newly saved business node of the given number
     * and the given business object, and returns it unsaved.
     */
    DynamicObject flowRow(DynamicObject bill, String node, String bizObject) {
        DynamicObject row = bill.getDynamicObjectCollection("entrymainflow").addNew();
        row.set("biznode", saved("pds_biznode", "number", node));
        row.set("bizobject", bizObject);
        return row;
    }

    @Test
    void sourceTypeAndCodeMappings() {
        for (String ch : new String[] {"portal", "email", "message", "yzj", "weixin"}) {
            // Each channel name plus "tpl" maps to a number that maps back to the channel; a name
            // without the suffix gives an empty string.
            assertEquals(ch, PdsMessageUtils.getSendType(PdsMessageUtils.getSendTypeNumber(ch + "tpl")));
        }
        assertEquals("C020305", PdsMessageUtils.getSendTypeNumber("weixintpl"));
        assertEquals("", PdsMessageUtils.getSendTypeNumber("portal"));

        DynamicObject notice = create("pds_noticesupplier", "srcbilltype", "src_decision", "project", project);
        // A decision notice without supplier rows gets all decision types.
        assertEquals(List.of(PdsMessageConstant.DECISION_TYPES()), List.of(PdsMessageUtils.getBizTypes(notice)));
        for (String type : new String[] {"3", "1", "3", "0"}) {
            notice.getDynamicObjectCollection("supplierentry").addNew().set("supletterstype", type);
        }
        // Four rows holding three distinct values give exactly the two-element list fail, win, so
        // repeats collapse.
        assertEquals(List.of("fail", "win"), List.of(PdsMessageUtils.getBizTypes(notice)));
        notice.set("srcbilltype", "src_bidpublish");
        assertEquals(List.of("invite"), List.of(PdsMessageUtils.getBizTypes(notice)));
        notice.set("srcbilltype", "src_other");
        // Bid publish notices map to invite alone, and an unknown source bill type gives null.
        assertNull(PdsMessageUtils.getBizTypes(notice));

        // a notice without a stored source type is resolved through its project's flow
        notice.set("srcbilltype", "");
        flowRow(project, "08", "src_bidpublish");
        flowRow(project, "57", "src_project");
        save(project);
        // With no stored source type, the project's flow decides: node "08" for the bid publish
        // wins over node "57".
        assertEquals("src_bidpublish", PdsMessageUtils.getSrcBillType(notice));
        // Removing the "08" row and adding it back after "57" still gives the bid publish, so row
        // order does not matter.
        project.getDynamicObjectCollection("entrymainflow").remove(0);
        flowRow(project, "08", "src_bidpublish");
        save(project);
        assertEquals("src_bidpublish", PdsMessageUtils.getSrcBillType(notice));
        // Index 1 is now the "08" row; with only "57" left, the result falls to src_project.
        project.getDynamicObjectCollection("entrymainflow").remove(1);
        save(project);
        assertEquals("src_project", PdsMessageUtils.getSrcBillType(notice));
        // An open status of "E" makes the result src_decision, even though the flow still has the
        // project row.
        project.set("openstatus", "E");
        save(project);
        assertEquals("src_decision", PdsMessageUtils.getSrcBillType(notice));

        // the source bill and project come from the parameters, else from the parent bill
        DynamicObject decision = save(create("src_decision", "id", id(project), "project", project));
        // With no bill on the context, the project and source bill are loaded by the given id. The
        // project loads as a pds_projectf7 record, and the decision saved under the project's id
        // is found as the source bill.
        PdsMessageContext ctx = context(null, "src_decision", id(project), "1");
        assertEquals("Pump", PdsMessageUtils.getProjectObj(ctx).getString("bidname"));
        assertEquals("pds_projectf7", PdsMessageUtils.getProjectObj(ctx).getDataEntityType().getName());
        assertEquals(id(decision), id(PdsMessageUtils.getSrcBillObj(ctx)));
        // A child form opened from a src_project bill view carries no source id of its own.
        // getSrcBillId must take it from the parent view's primary key.
        BillShowParameter parent = new BillShowParameter();
        parent.setFormId("src_project");
        parent.setPkId(id(project));
        BillView parentView = new BillView(parent);
        FormShowParameter child = new FormShowParameter();
        child.setFormId("pds_noticesupplier");
        parentView.showForm(child);
        PdsMessageContext fromView = new PdsMessageContext();
        fromView.setView(parentView.getView(child.getPageId()));
        assertEquals(id(project), PdsMessageUtils.getSrcBillId(fromView));
    }
}
