/*
 * Drives PdsMessageFacade step by step on a pds_noticesupplier notice, on a bare bill object or on
 * a FormView opened for the source bill. open builds that view and a context over its data entity,
 * and keeps the view for checks of the page cache, visibility and shown forms. decision saves a
 * decision sharing the project id plus purchase-list results. row adds a matching supplier row and
 * letter row, and decisionNotice assembles a ready notice with portal templates. The tests cover
 * base info, publisher, supplier sync, template choice, visibility, letter building, the content
 * tree, validation, property changes, F7 filters and sending.
 */
package kd.scm.pds.common.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.message.initpage.PdsMessageInitPage;

/** Steps of a supplier notice run through PdsMessageFacade, headless and on a notice form view. */
class PdsMessageFacadeTest extends NoticeTestBase {

    /**
     * open and decisionNotice both overwrite this field, so assertions read the view from the
     * latest call.
     */
    FormView view;

    /** A notice form opened for a source bill, as the calling app opens it (new notice). */
    PdsMessageContext open(String srcBillType) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pds_noticesupplier");
        p.setCustomParam("srcbilltype", srcBillType);
        p.setCustomParam("srcbillid", id(project));
        // noticesupplier_isnew 1 opens the notice as new.
        p.setCustomParam("noticesupplier_isnew", "1");
        view = new FormView(p);
        PdsMessageContext ctx = new PdsMessageContext();
        ctx.setView(view);
        ctx.setBillObj(view.getModel().getDataEntity());
        return ctx;
    }

    /** A decision of the project (sharing its id, as its component bills do) with purchase-list results. */
    void decision(Object... supplierResults) {
        save(create("src_decision", "id", id(project), "project", project));
        // supplierResults alternates supplier and result. Every row gets entrystatus C and
        // supplier type bd_supplier.
        for (int i = 0; i < supplierResults.length; i += 2) {
            saved("src_purlistf7", "project", project, "entrystatus", "C", "suppliertype", "bd_supplier",
                    "supplier", supplierResults[i], "result", supplierResults[i + 1]);
        }
    }

    static void row(DynamicObject notice, DynamicObject supplier, String lettersType) {
        // The two entries stay in step: the same supplier and letter type at the same position.
        DynamicObject s = notice.getDynamicObjectCollection("supplierentry").addNew();
        s.set("suppliertype", "bd_supplier");
        s.set("supplier", supplier);
        s.set("supletterstype", lettersType);
        DynamicObject l = notice.getDynamicObjectCollection("lettersentry").addNew();
        l.set("letterssuppliertype", "bd_supplier");
        l.set("letterssupplier", supplier);
        l.set("letterstype", lettersType);
    }

    static List<String> rows(DynamicObject notice, String entry, String supplierField, String typeField) {
        // Each row is rendered as name=type, for example Alpha=1, so one list compares both order
        // and letter type.
        return notice.getDynamicObjectCollection(entry).stream()
                .map(r -> r.getString(supplierField + ".name") + "=" + r.getString(typeField)).collect(Collectors.toList());
    }

    @Test
    void baseInfoAndTitlesComeOnlyFromRegisteredHandlers() {
        PdsMessageContext ctx = context(null, "src_decision", id(project), "1");
        DynamicObject notice = create("pds_noticesupplier", "billstatus", "B");
        ctx.setBillObj(notice);
        ctx.setOnlyShowWinDetail(true);
        PdsMessageFacade.initBaseInfo(ctx);
        // Without registered handlers nothing is written, so srcbilltype stays empty.
        assertEquals("", notice.getString("srcbilltype"));

        registerInitBase();
        // The code rule prefix NS makes the first bill number NS000001.
        CodeRuleServiceHelper.putCodeRule("pds_noticesupplier", "NS");
        PdsMessageFacade.initBaseInfo(ctx);
        assertEquals("src_decision", notice.getString("srcbilltype"));
        assertEquals("NS000001", notice.getString("billno"));
        assertEquals(id(project), notice.getLong("srcbillid"));
        assertEquals("Pump", notice.getString("project.bidname"));
        // An existing billstatus B is kept rather than reset.
        assertEquals("B", notice.getString("billstatus"));
        assertTrue(notice.getBoolean("onlyshowwindetail") && notice.getBoolean("preonlyshowwindetail"));
        // Each title is the project's bidname followed by the name of the letter type that
        // BIZTYPE_LETTERTYPE_MAP gives for the business type.
        for (String biz : PdsMessageConstant.BIZ_TYPES()) {
            String letter = PdsMessageConstant.BIZTYPE_LETTERTYPE_MAP().get(biz);
            assertEquals("Pump" + PdsLettersTypeEnum.fromVal(letter).getName(), notice.getString(biz + "title"));
        }
    }

    @Test
    void givenPublisherGetsTheCurrentUsersSuperiorAsCopyUnlessCopiesExist() {
        DynamicObject other = saved("bos_user", "name", "Other");
        DynamicObject notice = create("pds_noticesupplier", "publisher", other);
        PdsMessageContext ctx = context(null, "src_project", id(project), "4");
        ctx.setBillObj(notice);
        // An existing publisher is kept. Copies then hold that publisher and the current user's
        // superior.
        PdsMessageFacade.initPublisher(ctx);
        assertEquals(id(other), notice.getLong("publisher.id"));
        assertEquals(Set.of(id(other), id(boss)), notice.getDynamicObjectCollection("copypeople").stream()
                .map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toSet()));

        DynamicObjectCollection copies = notice.getDynamicObjectCollection("copypeople");
        // After one copy is removed, initPublisher adds nothing back because copies already exist.
        copies.remove(1);
        PdsMessageFacade.initPublisher(ctx);
        assertEquals(1, notice.getDynamicObjectCollection("copypeople").size());
    }

    @Test
    void portalHeaderOfADecisionTargetsTheWinNoticeWithPreWinWording() {
        PdsMessageContext win = context(null, "src_decision", id(project), "1");
        DynamicObject notice = create("pds_noticesupplier", "project", project);
        win.setBillObj(notice);
        // Letter type 1 from a decision points the portal header at tnd_winnotice, and the content
        // carries the project's billno and bidname.
        PdsMessageFacade.initPortalMessage(win);
        assertEquals("tnd_winnotice", notice.getString("entityname"));
        assertTrue(notice.getString("content").contains("P-01") && notice.getString("content").contains("Pump"));
        String winTitle = notice.getString("title");

        // Letter type 9 from src_contract targets the same entity. It gets a different title that
        // still contains the billno.
        PdsMessageContext preWin = context(null, "src_contract", id(project), "9");
        preWin.setBillObj(notice);
        PdsMessageFacade.initPortalMessage(preWin);
        assertEquals("tnd_winnotice", notice.getString("entityname"));
        assertTrue(notice.getString("title").contains("P-01"));
        assertNotEquals(winTitle, notice.getString("title"));
    }

    @Test
    void decisionSyncDropsRetypesAndAddsSuppliersFailLast() {
        DynamicObject gamma = saved("bd_supplier", "name", "Gamma", "linkman", "Gil");
        DynamicObject delta = saved("bd_supplier", "name", "Delta");
        // The results are Alpha 1, Gamma 0 and Delta 6. After sync Alpha is 1 and Gamma and Delta
        // are 3, so 0 and 6 both map to letter type 3. Beta, absent from the decision, is dropped,
        // and Alpha's type 3 is corrected to 1. Added rows follow the kept one.
        decision(alpha, "1", gamma, "0", delta, "6");
        PdsMessageContext ctx = open("src_decision");
        DynamicObject notice = ctx.getBillObj();
        // srcbillid is a string of the project id, which is the decision's id too.
        notice.set("srcbillid", String.valueOf(id(project)));
        notice.set("project", project);
        row(notice, alpha, "3");
        row(notice, beta, "1");

        PdsMessageFacade.initSupplier(ctx);

        assertEquals(List.of("Alpha=1", "Gamma=3", "Delta=3"), rows(notice, "supplierentry", "supplier", "supletterstype"));
        assertEquals(List.of("Alpha=1", "Gamma=3", "Delta=3"), rows(notice, "lettersentry", "letterssupplier", "letterstype"));
        // isupdate 1 in the page cache records that suppliers changed. initLettersTpl later acts
        // only on that flag.
        assertEquals("1", view.getPageCache().get("isupdate"));
        DynamicObject added = notice.getDynamicObjectCollection("supplierentry").get(1);
        // A new row gets cfmstatus A, the supplier's linkman, the current user as purpublisher and
        // the project's org.
        assertEquals("A", added.getString("cfmstatus"));
        assertEquals("Gil", added.getString("linkman"));
        assertEquals(id(pub), added.getLong("purpublisher.id"));
        assertEquals(project.getLong("org.id"), added.getLong("org.id"));
        assertTrue(view.getUpdatedKeys().contains("supplierentry"));
    }

    @Test
    void supplierSyncRules() {
        // pre-win letters keep the winners only
        decision(alpha, "1", beta, "3");
        PdsMessageContext preWin = context(null, "src_decision", id(project), "9");
        DynamicObject notice = create("pds_noticesupplier", "srcbillid", String.valueOf(id(project)), "project", project);
        preWin.setBillObj(notice);
        PdsMessageFacade.initSupplier(preWin);
        assertEquals(List.of("Alpha=9"), rows(notice, "supplierentry", "supplier", "supletterstype"));

        // a submitted notice is left as it is
        DynamicObject submitted = create("pds_noticesupplier", "srcbillid", String.valueOf(id(project)), "billstatus", "B");
        PdsMessageContext ctx = context(null, "src_decision", id(project), "1");
        ctx.setBillObj(submitted);
        // A notice in billstatus B is not touched, so its empty supplier entry stays empty.
        PdsMessageFacade.initSupplier(ctx);
        assertTrue(submitted.getDynamicObjectCollection("supplierentry").isEmpty());

        // bid publish: bidders without rejected aptitude are invited; purchasing agents are not sent to
        DynamicObject gamma = saved("bd_supplier", "name", "Gamma");
        long publishId = 9000L;
        // Bid-open rows are found by billid or by entryparentid as a string. Beta, with isaptitude
        // 2, is left out. Alpha, flagged ispuragent, is kept with issend false, and Gamma is kept
        // with issend true.
        saved("src_bidopensupplier", "billid", publishId, "suppliertype", "bd_supplier", "supplier", alpha, "ispuragent", true);
        saved("src_bidopensupplier", "billid", publishId, "suppliertype", "bd_supplier", "supplier", beta, "isaptitude", "2");
        saved("src_bidopensupplier", "entryparentid", String.valueOf(publishId), "suppliertype", "bd_supplier", "supplier", gamma);
        DynamicObject invite = create("pds_noticesupplier", "srcbillid", String.valueOf(publishId));
        PdsMessageContext publish = context(null, "src_bidpublish", publishId, "4");
        publish.setBillObj(invite);
        PdsMessageFacade.initSupplier(publish);
        assertEquals(List.of("Alpha=4", "Gamma=4"), rows(invite, "supplierentry", "supplier", "supletterstype"));
        assertFalse(invite.getDynamicObjectCollection("supplierentry").get(0).getBoolean("issend"));
        assertTrue(invite.getDynamicObjectCollection("supplierentry").get(1).getBoolean("issend"));
    }

    @Test
    void sendTypeAlwaysHoldsPortalAndChosenChannelsGetTheirTemplates() {
        DynamicObject other = saved("pds_sourcetype", "number", "X");
        // A0 is limited to another source type, so it is passed over even though its number sorts
        // first. W1 and W2 match type 1 for the portal and email channels, and W3 serves letter
        // type 3.
        DynamicObject scoped = docTpl("A0", "src_decision", "C020301", "1", "scoped");
        scoped.getDynamicObjectCollection("sourcetype").addNew().set("fbasedataid", other);
        save(scoped);
        DynamicObject portal = docTpl("W1", "src_decision", "C020301", "1", "portal");
        DynamicObject email = docTpl("W2", "src_decision", "C020302", "1", "email");
        docTpl("W3", "src_decision", "C020302", "3", "fail email");
        DynamicObject notice = create("pds_noticesupplier", "project", project, "winmessagetpl", email);
        PdsMessageContext ctx = context(null, "src_decision", id(project), "1");
        ctx.setBillObj(notice);

        // For business type win and channel email, the send type becomes ",portal,email", so
        // portal is always added. Portal and email templates are filled, and the message template,
        // not chosen, is cleared.
        PdsMessageFacade.setTplValue(ctx, "win", "email");

        assertEquals(",portal,email", notice.getString("winsendtype"));
        assertEquals(id(portal), notice.getLong("winportaltpl.id"));
        assertEquals(id(email), notice.getLong("winemailtpl.id"));
        assertNull(notice.get("winmessagetpl"));

        // on a saved notice the templates are set again only when the letters are to be rebuilt
        PdsMessageContext saved = open("src_decision");
        DynamicObject old = saved.getBillObj();
        // The id 5 makes this a saved notice. Without isupdate in the page cache, initLettersTpl
        // leaves its templates empty, and with isupdate 1 it fills the portal one.
        old.set("id", 5L);
        old.set("project", project);
        old.set("srcbilltype", "src_decision");
        old.set("winsendtype", "portal");
        row(old, alpha, "1");
        old.getDynamicObjectCollection("lettersentry").get(0).set("portalcontent", "kept");
        PdsMessageFacade.initLettersTpl(saved);
        assertNull(old.get("winportaltpl"));
        view.getPageCache().put("isupdate", "1");
        PdsMessageFacade.initLettersTpl(saved);
        assertEquals(id(portal), old.getLong("winportaltpl.id"));
    }

    @Test
    void onlyTheSourcesTabsAndTheChosenChannelsTemplatesAreShown() {
        PdsMessageContext ctx = open("src_decision");
        DynamicObject notice = ctx.getBillObj();
        notice.set("srcbilltype", "src_decision");
        // Send types may carry leading and trailing commas. ",portal,email," shows both win
        // templates, and "portal" shows only the fail portal one.
        notice.set("winsendtype", ",portal,email,");
        notice.set("failsendtype", "portal");
        row(notice, alpha, "1");
        row(notice, beta, "3");

        PdsMessageFacade.initVisible(ctx);

        // With win and fail rows on a decision, only the win and fail tabs show.
        assertTrue(view.isVisible("wintab") && view.isVisible("failtab"));
        assertFalse(view.isVisible("invitetab") || view.isVisible("backuptab"));
        assertTrue(view.isVisible("winportaltpl") && view.isVisible("winemailtpl") && view.isVisible("failportaltpl"));
        assertFalse(view.isVisible("winmessagetpl") || view.isVisible("failemailtpl") || view.isVisible("inviteportaltpl"));
    }

    /** An open decision notice: Alpha to win, Beta to fail, portal templates chosen for both. */
    PdsMessageContext decisionNotice() {
        // The decision shares the project id, and its billno D-01 fills {billno}.
        save(create("src_decision", "id", id(project), "project", project, "billno", "D-01"));
        PdsMessageContext ctx = open("src_decision");
        DynamicObject notice = ctx.getBillObj();
        notice.set("srcbilltype", "src_decision");
        notice.set("project", project);
        notice.set("publisher", pub);
        notice.set("wintitle", "Won");
        notice.set("failtitle", "Lost");
        notice.set("winsendtype", "portal");
        notice.set("failsendtype", "portal");
        // {supplier}, {billno} and {publisher} are filled from each letter's supplier, the
        // decision and the publisher's name.
        notice.set("winportaltpl", docTpl("W1", "src_decision", "C020301", "1", "Congrats {supplier} on {billno}, {publisher}"));
        notice.set("failportaltpl", docTpl("F1", "src_decision", "C020301", "3", "Sorry {supplier}"));
        row(notice, alpha, "1");
        row(notice, beta, "3");
        return ctx;
    }

    @Test
    void lettersAreBuiltPerSupplierShownInATabAndListedInTheTree() {
        PdsMessageContext ctx = decisionNotice();
        DynamicObject notice = ctx.getBillObj();

        // Every letter is built, and the first supplier's content page opens in tab tabpageap1
        // with that letter's text.
        PdsMessageFacade.showDocContent(ctx);

        DynamicObjectCollection letters = notice.getDynamicObjectCollection("lettersentry");
        assertEquals("Congrats Alpha on D-01, Pub", letters.get(0).getString("portalcontent"));
        assertEquals("Won", letters.get(0).getString("portaltitle"));
        assertEquals("Sorry Beta", letters.get(1).getString("portalcontent"));
        assertEquals("Lost", letters.get(1).getString("portaltitle"));
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals("pds_noticecontent", page.getFormId());
        assertEquals("tabpageap1", page.getOpenStyle().getTargetKey());
        assertEquals(id(alpha), page.getCustomParam("supplierid"));
        assertEquals("Congrats Alpha on D-01, Pub", page.getCustomParam("portalcontent"));
        assertEquals("Alpha", ((TabPage) view.getControl("tabpageap1")).getText().getLocaleValue());
        // Each opened page id is appended after a semicolon. The list is what a rebuild uses to
        // close old pages.
        assertEquals(";" + page.getPageId(), view.getPageCache().get("docpageIds"));
        TreeView tree = view.getControl("treeviewap");
        // Root nodes group suppliers as winSup and failSup. Child ids are supplier ids as strings,
        // and the first child takes focus.
        assertEquals(List.of("winSup", "failSup"), tree.getNodes().stream().map(TreeNode::getId).collect(Collectors.toList()));
        TreeNode first = tree.getNodes().get(0).getChildren().get(0);
        assertEquals(String.valueOf(id(alpha)), first.getId());
        assertEquals("Alpha", first.getText());
        assertEquals(first, tree.getFocusNode());

        // the supplier's edited page is stored back into its letter, and a rebuild closes the old page
        IFormView contentView = view.getView(page.getPageId());
        // The content page's supplierid tells setNoticeContentSaveStatus which letter gets the
        // edited text. The other letter is untouched.
        contentView.getModel().setValue("supplierid", String.valueOf(id(alpha)));
        ((RichTextEditor) contentView.getControl("portalcontent")).setText("edited");
        PdsMessageUtils.setNoticeContentSaveStatus(ctx);
        assertEquals("edited", letters.get(0).getString("portalcontent"));
        assertEquals("Sorry Beta", letters.get(1).getString("portalcontent"));
        // A rebuild closes the previous page and opens a new one, so two forms have been shown.
        PdsMessageFacade.showDocContent(ctx);
        assertNull(view.getView(page.getPageId()));
        assertEquals(2, view.getShownForms().size());
    }

    @Test
    void aSavedNoticeReopensItsStoredLettersAndOffersResendOnlyWhenAudited() {
        PdsMessageContext ctx = decisionNotice();
        DynamicObject notice = ctx.getBillObj();
        // A non-zero id makes initPage treat the notice as saved. Stored letters are reused, not
        // regenerated, the page opens in EDIT, and resend stays hidden.
        notice.set("id", 7L);
        notice.getDynamicObjectCollection("lettersentry").get(0).set("portalcontent", "stored A");
        notice.getDynamicObjectCollection("lettersentry").get(1).set("portalcontent", "stored B");

        PdsMessageFacade.initPage(ctx);

        FormShowParameter page = view.getShownForms().get(0);
        assertEquals("stored A", page.getCustomParam("portalcontent"));
        assertEquals(OperationStatus.EDIT, page.getStatus());
        assertEquals("stored A", notice.getDynamicObjectCollection("lettersentry").get(0).getString("portalcontent"));
        assertEquals(2, ((TreeView) view.getControl("treeviewap")).getNodes().size());
        assertFalse(view.isVisible("resend"));

        PdsMessageContext audited = decisionNotice();
        // billstatus C together with a supplier row in entrystatus A shows resend, and the page
        // opens in VIEW.
        audited.getBillObj().set("billstatus", "C");
        audited.getBillObj().getDynamicObjectCollection("supplierentry").get(1).set("entrystatus", "A");
        PdsMessageFacade.initPage(audited);
        assertTrue(view.isVisible("resend"));
        assertEquals(OperationStatus.VIEW, view.getShownForms().get(0).getStatus());
        assertTrue(new PdsMessageInitPage().isResendVisible(audited));
    }

    @Test
    void sendTypesAndTheirTemplatesMustBeChosen() {
        PdsMessageContext ctx = open("src_decision");
        DynamicObject notice = ctx.getBillObj();
        notice.set("srcbilltype", "src_decision");
        row(notice, alpha, "1");
        // No send type fails, and the message goes both to the context and to a view notice.
        assertFalse(PdsMessageFacade.verifySendType(ctx));
        assertEquals("请选择发送方式。", ctx.getMessage());
        assertEquals("请选择发送方式。", view.getNotices().get(0).message());

        notice.set("winsendtype", ",portal,email,");
        notice.set("winportaltpl", docTpl("W1", "src_decision", "C020301", "1", "x"));
        // Both portal and email are chosen but only the portal template is set, so the missing
        // email template is reported, with a trailing newline.
        assertFalse(PdsMessageFacade.verifySendType(ctx));
        assertEquals("请选择邮件模板。\n", ctx.getMessage());
        notice.set("winemailtpl", docTpl("W2", "src_decision", "C020302", "1", "y"));
        assertTrue(PdsMessageFacade.verifySendType(ctx));

        // verifySendTypeTpl fails both for business type "0" and for a blank send type.
        assertFalse(PdsMessageFacade.verifySendTypeTpl(ctx, "0", "portal"));
        assertEquals("请选择业务类型。", ctx.getMessage());
        assertFalse(PdsMessageFacade.verifySendTypeTpl(ctx, "1", " "));
        assertEquals("请选择发送方式。", ctx.getMessage());
    }

    /** The notice form plug-in of the calling app: one message context per event. */
    public static class NoticeFormPlugin extends AbstractFormPlugin {
        /**
         * Each event builds a fresh context from the plugin's current view and data entity.
         */
        PdsMessageContext context() {
            PdsMessageContext ctx = new PdsMessageContext();
            ctx.setView(getView());
            ctx.setBillObj(getModel().getDataEntity());
            return ctx;
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            PdsMessageFacade.propertyChangeHandle(context(), e);
        }
    }

    @Test
    void changingTheSendTypeShowsTemplatesAndRebuildsLetters() {
        PdsMessageContext ctx = decisionNotice();
        DynamicObject notice = ctx.getBillObj();
        notice.set("winsendtype", "");
        notice.set("winportaltpl", null);
        DynamicObject email = docTpl("W2", "src_decision", "C020302", "1", "mail");
        view.addPlugin(new NoticeFormPlugin());

        // setValue fires propertyChanged through the plugin. The email template and W1 are chosen,
        // both template fields show, the letters are rebuilt and the page opens captioned with the
        // first supplier.
        view.getModel().setValue("winsendtype", "portal,email");

        assertEquals(id(email), notice.getLong("winemailtpl.id"));
        assertEquals("W1", notice.getString("winportaltpl.number"));
        assertTrue(view.isVisible("winportaltpl") && view.isVisible("winemailtpl"));
        assertFalse(view.isVisible("winmessagetpl"));
        assertEquals("Congrats Alpha on D-01, Pub", notice.getDynamicObjectCollection("lettersentry").get(0).getString("portalcontent"));
        assertEquals("Alpha", view.getShownForms().get(0).getCaption());

        DynamicObject other = saved("bos_user", "name", "Other");
        // A new publisher is copied onto every supplier row's purpublisher. Changing title opens
        // no further page.
        view.getModel().setValue("publisher", other);
        assertEquals(id(other), notice.getDynamicObjectCollection("supplierentry").get(1).getLong("purpublisher.id"));
        view.getModel().setValue("title", "changed");
        assertEquals(1, view.getShownForms().size());
    }

    @Test
    void templateSelectionIsFilteredToTheFieldsNodeChannelAndLetterType() {
        PdsMessageContext ctx = decisionNotice();
        DynamicObject winMail = docTpl("M1", "src_decision", "C020302", "1", "a");
        docTpl("M2", "src_decision", "C020302", "3", "b");
        docTpl("M3", "src_project", "C020302", "1", "c");
        DynamicObject off = docTpl("M4", "src_decision", "C020302", "1", "d");
        off.set("enable", "0");
        save(off);
        ListShowParameter list = new ListShowParameter();

        // Only enabled templates of the notice's node, the field's channel and its letter type are
        // listed. M1 is kept, while M2 (type 3), M3 (other node), M4 (disabled) and the portal
        // templates are left out.
        PdsMessageFacade.setBeforeF7Filter(ctx, new BeforeF7SelectEvent(view.getControl("winemailtpl"), -1, list),
                ctx.getBillObj());

        QFilter filter = list.getListFilterParameter().getFilter();
        assertEquals(List.of(id(winMail)), QueryServiceHelper.query("pds_doctpl", "id", filter.toArray()).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList()));
        ListShowParameter other = new ListShowParameter();
        PdsMessageFacade.setBeforeF7Filter(ctx, new BeforeF7SelectEvent(view.getControl("wintitle"), -1, other),
                ctx.getBillObj());
        // A field that is not a template field gets no filter at all.
        assertNull(other.getListFilterParameter().getFilter());
    }

    @Test
    void clickingASupplierSavesTheOpenLetterAndOpensThatSuppliersLetter() {
        PdsMessageContext ctx = decisionNotice();
        PdsMessageFacade.showDocContent(ctx);
        String alphaPage = view.getShownForms().get(0).getPageId();
        view.getView(alphaPage).getModel().setValue("supplierid", String.valueOf(id(alpha)));
        ((RichTextEditor) view.getView(alphaPage).getControl("portalcontent")).setText("edited");
        NoticeFormPlugin plugin = new NoticeFormPlugin();
        plugin.setView(view);

        // A click on the winSup group node opens nothing. A click on the other supplier's id saves
        // the edited text, closes the open page and opens that supplier's letter with sendtype
        // portal.
        PdsMessageFacade.treeNodeClick(plugin.context(), "winSup");
        assertEquals(1, view.getShownForms().size());
        PdsMessageFacade.treeNodeClick(plugin.context(), String.valueOf(id(beta)));

        DynamicObjectCollection letters = ctx.getBillObj().getDynamicObjectCollection("lettersentry");
        assertEquals("edited", letters.get(0).getString("portalcontent"));
        assertNull(view.getView(alphaPage));
        FormShowParameter page = view.getShownForms().get(1);
        assertEquals("Beta", page.getCaption());
        assertEquals(id(beta), page.getCustomParam("supplierid"));
        assertEquals("Sorry Beta", page.getCustomParam("portalcontent"));
        assertEquals("portal", page.getCustomParam("sendtype"));
    }

    @Test
    void letterParamsAreTakenFromTheRowForEachChosenChannel() {
        DynamicObject notice = create("pds_noticesupplier");
        row(notice, alpha, "1");
        DynamicObject letter = notice.getDynamicObjectCollection("lettersentry").get(0);
        letter.set("portalcontent", "pc");
        letter.set("emailtitle", "et");
        letter.set("messagecontent", "mc");
        letter.set("phonenumber", "139");
        Map<String, Object> params = new HashMap<>();
        params.put("sendtype", ",portal,email");

        // ",portal,email".split(",") gives "", "portal" and "email", so only portal and email
        // fields are copied and messagecontent is skipped. phonenumber and letterstype come from
        // the row anyway, and the given sendtype is kept.
        PdsMessageFacade.setParamMap(new PdsMessageContext(), params, ",portal,email".split(","), letter);

        assertEquals("pc", params.get("portalcontent"));
        assertEquals("et", params.get("emailtitle"));
        assertEquals("139", params.get("phonenumber"));
        assertEquals("1", params.get("letterstype"));
        assertFalse(params.containsKey("messagecontent"));
        assertEquals(",portal,email", params.get("sendtype"));
    }

    @Test
    void sendingRunsTheLetterOperationsOfTheSourceAndPortalMessagesToSupplierUsers() {
        PdsMessageContext ctx = decisionNotice();
        DynamicObject notice = save(ctx.getBillObj());
        ctx.setBillObj(notice);
        List<String> ops = OperationServiceHelper.getExecuted();
        int before = ops.size();
        // Under opkey save, neither call runs an operation or sends a message.
        ctx.setOpKey("save");
        PdsMessageFacade.sendEvents(ctx);
        PdsMessageFacade.sendPortal(ctx);
        assertEquals(before, ops.size());
        assertTrue(MessageCenterServiceHelper.getSentMessages().isEmpty());

        ctx.setOpKey("send");
        // send runs the three supplier operations on the notice. Each is recorded as the
        // operation, the entity and the id joined by spaces. A project source with letter type 4
        // under audit runs sendinvite instead.
        PdsMessageFacade.sendEvents(ctx);
        String pk = " pds_noticesupplier " + id(notice);
        assertEquals(List.of("sendmsgtosup" + pk, "sendmsgtowinsup" + pk, "sendmsgtofailsup" + pk),
                ops.subList(before, ops.size()));
        PdsMessageContext invite = context(notice, "src_project", id(project), "4");
        invite.setOpKey("audit");
        PdsMessageFacade.sendEvents(invite);
        assertEquals("sendinvite" + pk, ops.get(ops.size() - 1));

        // to the supplier users named on the supplier row, else to the supplier's partner admins
        DynamicObject alphaUser = saved("bos_user", "name", "AlphaUser");
        // The recipients are the supplier users on the row, otherwise the admin users of the
        // supplier's business partner. A letter without portal text falls back to the notice's
        // title and content.
        notice.getDynamicObjectCollection("supplierentry").get(0).getDynamicObjectCollection("supplieruser").addNew()
                .set("fbasedataid", saved("pur_supuser", "user", alphaUser, "supplier", alpha));
        DynamicObject partner = saved("bos_bizpartner", "name", "BetaCo");
        beta.set("bizpartner", partner);
        save(beta);
        DynamicObject admin = saved("bos_user", "name", "Admin");
        saved("bos_bizpartneruser", "user", admin, "bizpartner", partner, "isadmin", true);
        notice.set("title", "Notice");
        notice.set("content", "Header");
        DynamicObjectCollection letters = notice.getDynamicObjectCollection("lettersentry");
        letters.get(0).set("portaltitle", "Won");
        letters.get(0).set("portalcontent", "Congrats");
        PdsMessageFacade.sendPortal(ctx);
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(List.of("Won|Congrats|" + List.of(id(alphaUser)), "Notice|Header|" + List.of(id(admin))),
                sent.stream().map(m -> m.getTitle() + "|" + m.getContent() + "|" + m.getUserIds()).collect(Collectors.toList()));

        // a purchasing-agent row (issend off) gets the to-do only while agent supplier users are to receive messages
        notice.getDynamicObjectCollection("supplierentry").get(1).set("issend", false);
        PdsMessageFacade.sendPortal(ctx);
        assertEquals(3, MessageCenterServiceHelper.getSentMessages().size());
        kd.scm.common.util.ParamUtil.setParam("0DUM2+6E41IA", "issendmsgagentsupuser", true);
        PdsMessageFacade.sendPortal(ctx);
        assertEquals(List.of(id(admin)), MessageCenterServiceHelper.getSentMessages().get(4).getUserIds());
    }

    @Test
    void vieLetterDatesComeFromTheVieRuleAlsoWithoutAView() {
        // Registering C010403 in the source-type group and setting it on the project makes the
        // src_vie_rule sharing the project id supply the dates.
        saved("pds_extdata", "number", "C010403", "group", 768569953778438144L);
        project.set("sourcetype", saved("pds_sourcetype", "number", "C010403"));
        save(project);
        DynamicObject rule = create("src_vie_rule", "stopbiddate", new Date(STOP.getTime() + 3600000L),
                "opendate", new Date(STOP.getTime() + 7200000L));
        rule.set("id", id(project));
        save(rule);
        PdsMessageContext ctx = context(null, "src_project", id(project), "4");
        ctx.setBillObj(create("pds_noticesupplier", "publisher", pub));
        registerInitBase();
        PdsMessageFacade.initBaseInfo(ctx);
        Map<String, Object> params = new HashMap<>();

        // Without a view, placeholders are filled from the vie rule's dates in yyyy-MM-dd
        // HH:mm:ss, not from the project's stop date, and from the publisher's name and phone.
        // params receives per-key maps, with the supplier under "0" and opendate under "4".
        PdsMessageFacade.rebuidContent(ctx, params, "{supplier}: {stopbiddate} / {opendate} ({publisher} {publisherphone})", beta);

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("Beta: " + f.format(rule.getDate("stopbiddate")) + " / " + f.format(rule.getDate("opendate"))
                + " (Pub 138)", ctx.getRebuidContent());
        assertEquals(Map.of("supplier", "Beta"), params.get("0"));
        assertEquals(Map.of("opendate", f.format(rule.getDate("opendate"))), params.get("4"));
    }
}
