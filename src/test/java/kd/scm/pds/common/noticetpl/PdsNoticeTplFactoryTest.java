/*
 * Renders notice templates with PdsNoticeTplFactory and checks the HTML that results. Placeholders
 * of the form {entity$field} are filled from the bill and from other entities, rows that name an
 * entry field are repeated per entry row, and registered custom-data handles supply head values
 * and table rows. The factory picks the template's own plug-in class when it can load it and the
 * standard content class otherwise.
 */
package kd.scm.pds.common.noticetpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.message.IPdsNoticeSupCustomDataHandle;
import kd.scm.pds.common.noticetpl.context.PdsNoticeCustomDataContext;
import kd.scm.pds.common.testsupport.StandInTest;

/** Rendering an HTML notice template for a bill (PdsNoticeTplFactory, PdsNoticeContentStand and its handles). */
class PdsNoticeTplFactoryTest extends StandInTest {

    /**
     * Saved fresh before each test by bill(), with two entry rows.
     */
    DynamicObject project;

    /** Custom data an app registers per entity: a head value and the rows of the "bids" table. */
    public static class BidsData implements IPdsNoticeSupCustomDataHandle {
        @Override
        public Map<String, String> getCustomHeadData(PdsNoticeCustomDataContext ctx) {
            // The head value contains markup, and it appears unescaped in the output, while bill
            // field values are HTML-escaped.
            return Map.of("winner", "<b>Alpha</b>");
        }

        @Override
        public List<Map<String, String>> getCustomTableData(PdsNoticeCustomDataContext ctx) {
            // Rows are supplied only for the "bids" entry key; the null returned for any other key
            // leaves other tables to the bill's own data.
            return "bids".equals(ctx.getEntryKey())
                    ? List.of(Map.of("src_project$bids.supplier", "Alpha"), Map.of("src_project$bids.supplier", "Beta"))
                    : null;
        }
    }

    /** A template class an app names on its template. */
    public static class OwnPlugin implements IPdsNoticeInterface {
        @Override
        public String decorateContent(PdsNoticeTplContext context) {
            return "own";
        }
    }

    @BeforeEach
    void bill() {
        DynamicObject org = saved("bos_org", "name", "Org");
        DynamicObject bill = create("src_project", "billno", "P-01", "bidname", "Pump & <Valve>", "org", org);
        // Quantities 1.234 and 5 are chosen so that the ",2" format in the template shows rounding
        // (1.23) and padding (5.00).
        for (Object[] r : new Object[][] {{"n1", "1.234"}, {"n2", "5"}}) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("note", r[0]);
            row.set("qty", new BigDecimal((String) r[1]));
        }
        project = save(bill);
    }

    static DynamicObject entity() {
        DynamicObject entity = create("bos_entityobject", "number", "src_project");
        // The entity object's id is set to the entity number, so templates and filters that point
        // at it through "bizobject" or "basedata" resolve to "src_project".
        entity.set("id", "src_project");
        return save(entity);
    }

    DynamicObject template(String number, String content, String plugin) {
        // A null plug-in name leaves the choice of content class to the factory.
        return saved("pds_noticetpl", "number", number, "bizobject", entity(), "content_tag", content,
                "noticecontentplugin", plugin);
    }

    static String render(DynamicObject tpl, DynamicObject bill) {
        PdsNoticeTplContext ctx = new PdsNoticeTplContext(tpl, bill);
        return PdsNoticeTplFactory.getPdsNoticePluginInstance(ctx).decorateContent(ctx);
    }

    /**
     * Returns the text of each tr of the given table, so a repeated row becomes one list entry per
     * entry row.
     */
    static List<String> rows(Document doc, int table) {
        return doc.select("table").get(table).select("tr").stream().map(e -> e.text()).collect(Collectors.toList());
    }

    @Test
    void templateIsFilledFromTheBillItsEntryRowsComponentsAndCustomData() {
        // The handle is looked up by an interface name plus the entity number, so it applies only
        // to src_project templates.
        register("IPdsNoticeCustomDataHandle-src_project", BidsData.class);
        // The invite's parentid holds the project primary key as a string, which is how
        // {src_supplier_invite$entitykey} finds it.
        saved("src_supplier_invite", "parentid", String.valueOf(project.getPkValue()), "entitykey", "src_supplier_invite");
        DynamicObject user = saved("bos_user", "name", "U");
        RequestContext.getOrCreate().setCurrUserId(user.getLong("id"));
        // The current org is taken from the request context, which is where {currorg} gets its
        // "Org".
        RequestContext.get().setOrgId(project.getLong("org.id"));
        DynamicObject tpl = template("N1", "<p>{src_project$billno}: {src_project$bidname} in {src_project$org.name} to {winner}</p>"
                + "<table><tr><td>Item</td></tr><tr><td>{src_project$entryentity.note}</td><td>{src_project$entryentity.qty,2}</td></tr></table>"
                + "<table><tr><td>Bid</td></tr><tr><td>{src_project$bids.supplier}</td></tr></table>"
                + "<p>{currorg} {src_supplier_invite$entitykey} {src_other$name} {currsupplier}</p>", null);
        DynamicObject partner = saved("bos_bizpartner", "name", "BP");
        saved("bd_supplier", "name", "Acme", "bizpartner", partner);
        // {currsupplier} resolves to the supplier whose bizpartner matches the request's biz
        // partner id.
        RequestContext.get().setBizPartnerId(partner.getLong("id"));

        String html = render(tpl, project);

        Document doc = Jsoup.parse(html);
        assertTrue(html.contains("P-01: Pump &amp; &lt;Valve&gt; in Org to <b>Alpha</b>"), html);
        assertEquals(List.of("Item", "n1 1.23", "n2 5.00"), rows(doc, 0));
        assertEquals(List.of("Bid", "Alpha", "Beta"), rows(doc, 1));
        // A placeholder for an entity that has no record, here src_other, is left in the text
        // unchanged.
        assertEquals("Org src_supplier_invite {src_other$name} Acme", doc.select("p").get(1).text());
    }

    @Test
    void engineRules() {
        // an ext filter "<template>-<entity>" keeps only the entry rows it selects
        saved("pds_extfilter", "number", "N2-src_project", "basedata", entity(), "status", "C", "enable", "1", "condition_tag",
                "{\"filterRow\":[{\"fieldName\":\"entryentity.note\",\"compareType\":\"=\",\"value\":[\"n2\"]}]}");
        String table = "<table><tr><td>Item</td></tr><tr><td>{src_project$entryentity.note}</td></tr></table>";
        assertEquals(List.of("Item", "n2"), rows(Jsoup.parse(render(template("N2", table, null), project)), 0));

        // a row naming two entries is not repeated (the bill pass then blanks what it cannot read); a blank template gives ""
        String mixed = "<table><tr><td>H</td></tr><tr><td>{src_project$entryentity.note} {src_project$tplentry.srctplid}</td></tr></table>";
        // The row is left as a single row and not repeated, and its placeholders become empty
        // text.
        assertEquals(List.of("H", ""),
                rows(Jsoup.parse(render(template("N3", mixed, null), project)), 0));
        // A template that holds only a blank renders as the empty string.
        assertEquals("", render(template("N4", " ", null), project));

        // the template's own class wins, an unknown class falls back to the standard one
        assertEquals("own", render(template("N5", "x", OwnPlugin.class.getName()), project));
        PdsNoticeTplContext unknown = new PdsNoticeTplContext(template("N6", "x", "no.such.Plugin"), project);
        // A class name that cannot be loaded falls back to PdsNoticeContentStand rather than
        // failing.
        assertInstanceOf(PdsNoticeContentStand.class, PdsNoticeTplFactory.getPdsNoticePluginInstance(unknown));

        // a doc template (supplier letters) takes its custom data from the supplier handle of the entity
        register("IPdsNoticeSupCustomDataHandle-src_project", BidsData.class);
        DynamicObject docTpl = saved("pds_doctpl", "number", "D1");
        PdsNoticeTplContext letter = new PdsNoticeTplContext(docTpl, project);
        // A doc template has no bizobject, so the entity key and the content are set on the
        // context directly.
        letter.setEntityKey("src_project");
        letter.setContentTpl("<p>{src_project$bidname} won by {winner}</p>");
        String html = PdsNoticeTplFactory.getPdsNoticePluginInstance(letter).decorateContent(letter);
        // Jsoup's text() undoes the escaping of the bid name and drops the bold tag of the head
        // value.
        assertEquals("Pump & <Valve> won by Alpha", Jsoup.parse(html).text());
    }
}
