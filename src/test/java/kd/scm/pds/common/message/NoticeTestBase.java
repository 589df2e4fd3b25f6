/*
 * Shared setup for the notice tests. Before each test it saves a superior user and a current user
 * whose entry names that superior, and sets the request's current user. It also saves a flow
 * config, a source type, a project tied to them with a stop-bid date, and two suppliers. The
 * static helpers register extension handlers in order, build enabled doc templates on a business
 * node and build message contexts the way a calling app does.
 */
package kd.scm.pds.common.message;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.message.initbase.PdsMessageInitBaseInfo;
import kd.scm.pds.common.message.initbase.PdsMessageInitTitle;
import kd.scm.pds.common.testsupport.StandInTest;

/** Users, a project with its flow and source type, two suppliers and doc templates the notice tests share. */
abstract class NoticeTestBase extends StandInTest {

    /**
     * A fixed instant lets dates rendered into letters be compared exactly. Other dates are offset
     * from it.
     */
    static final Date STOP = new Date(1767225600000L);

    DynamicObject boss;
    DynamicObject pub;
    DynamicObject flow;
    DynamicObject sourceType;
    DynamicObject project;
    DynamicObject alpha;
    DynamicObject beta;

    @BeforeEach
    void noticeData() {
        boss = saved("bos_user", "name", "Boss", "email", "boss@x.cn");
        DynamicObject user = create("bos_user", "name", "Pub", "phone", "138", "email", "pub@x.cn");
        // The superior on the current user's entry is what initPublisher adds as a copy recipient.
        user.getDynamicObjectCollection("entryentity").addNew().set("superior", boss);
        pub = save(user);
        // The saved user becomes the current user, which the facade uses as the publisher and the
        // purchase publisher of new supplier rows.
        RequestContext.getOrCreate().setCurrUserId(pub.getLong("id"));
        flow = saved("pds_flowconfig", "number", "F1", "isneedinvite", true);
        sourceType = saved("pds_sourcetype", "number", "C010404");
        project = saved("src_project", "billno", "P-01", "bidname", "Pump", "sourcetype", sourceType, "srctype", flow,
                "org", saved("bos_org", "name", "Org"), "stopbiddate", STOP);
        // Only the first supplier has a phone. The second has a linkman but no phone.
        alpha = saved("bd_supplier", "name", "Alpha", "linkman", "Al", "bizpartner_phone", "111");
        beta = saved("bd_supplier", "name", "Beta", "linkman", "Bea");
    }

    /** Registers handler classes under an extension number, in the given order, as the apps do. */
    static void register(String number, Class<?>... handlers) {
        // Orders start at 1 in argument order, so classes listed earlier run first.
        for (int i = 0; i < handlers.length; i++) {
            register(number, handlers[i], i + 1);
        }
    }

    static void registerInitBase() {
        // The key is the simple name of IPdsMessageInitBase. Without this registration
        // initBaseInfo leaves the notice unchanged.
        register(IPdsMessageInitBase.class.getSimpleName(), PdsMessageInitBaseInfo.class, PdsMessageInitTitle.class);
    }

    /** An enabled doc template of a source bill type, send type number and letter type. */
    static DynamicObject docTpl(String number, String billType, String sendTypeNumber, String lettersType, String content) {
        DynamicObject entity = create("bos_entityobject", "number", billType);
        // The entity object's id is its number, so the node's bizobject resolves to the bill type
        // name that filters compare against.
        entity.set("id", billType);
        DynamicObject node = saved("pds_biznode", "number", billType, "bizobject", save(entity));
        DynamicObject sendType = saved("pds_extdata", "number", sendTypeNumber);
        // letterstype sets which letter the template serves. sendtype is the pds_extdata row of
        // the channel number.
        return saved("pds_doctpl", "number", number, "biznode", node, "sendtype", sendType, "letterstype", lettersType,
                "content", content);
    }

    /** A message context on a source bill, as the notify step of another app builds it. */
    static PdsMessageContext context(DynamicObject srcBill, String srcBillType, long srcBillId, String lettersType) {
        PdsMessageContext ctx = new PdsMessageContext();
        ctx.setBillObj(srcBill);
        ctx.getParamMap().put("srcbilltype", srcBillType);
        ctx.getParamMap().put("srcbillid", srcBillId);
        ctx.getParamMap().put("letterstype", lettersType);
        return ctx;
    }

    static DynamicObject load(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    static long id(DynamicObject obj) {
        return obj.getLong("id");
    }
}
