/*
 * Checks how message-center messages and their links are built. A bill message links to the bill
 * on the web and to the bill's list on mobile. Messages can be deleted by id. With the old message
 * configuration off, plain bill messages are skipped while order messages still go out. A project
 * message can also be sent through an operation. A second test covers supplier-facing links, which
 * switch to a configured portal address. A third covers the selection of enabled supplier
 * administrators, which a parameter can force even when special users are named.
 */
package kd.scm.pds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.testsupport.StandInTest;

/** Messages and URLs (SendMessageUtils, MessageUtil, PdsUrlUtil). */
class SendMessageUtilsTest extends StandInTest {

    @Test
    void billMessagesLinkToTheBillOrItsListWhileTheOldConfigIsOn() {
        String base = UrlService.getDomainContextUrl();
        // The returned id is the id of the message the first assertion finds in the sent list.
        long id = SendMessageUtils.sendMessage(7L, 55L, "src_project", "T", "C");
        SendMessageUtils.sendMessage(8L, 56L, "src_project", "T", "C", "2");
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(id, sent.get(0).getId());
        assertEquals(List.of(7L), sent.get(0).getUserIds());
        assertEquals(base + "?formId=src_project&pkId=55&accountId=1", sent.get(0).getContentUrl());
        // The sixth argument sends the mobile link to the list form of src_project with basetype 2
        // and the bill key.
        assertEquals(base + "?formId=bos_list&type=list&billFormId=src_project&pkId=56&basetype=2&accountId=1",
                sent.get(1).getMobContentUrl());
        // Deleting by id removes only the first message, so one sent message remains.
        SendMessageUtils.deleteMessage(List.of(id));
        assertEquals(1, MessageCenterServiceHelper.getSentMessages().size());

        ApiConfigUtil.setOldMsgConfig(false);
        // With the old configuration off, sendMessage sends nothing and returns 0, while
        // sendOrderMessage still sends, bringing the count to 2.
        assertEquals(0, SendMessageUtils.sendMessage(7L, 55L, "src_project", "T", "C"));
        assertTrue(SendMessageUtils.sendOrderMessage(7L, 55L, "src_project", "T", "C") > 0);
        assertEquals(2, MessageCenterServiceHelper.getSentMessages().size());

        long project = saved("src_project").getLong("id");
        SendMessageUtils.sendMessage(project, "sendmsg");
        // The project form of sendMessage runs the named operation on pds_sendmessage with the
        // project id instead of posting directly.
        assertTrue(OperationServiceHelper.getExecuted().contains("sendmsg pds_sendmessage " + project));
    }

    @Test
    void supplierLinksUseThePortalAddressWhenConfigured() {
        String base = UrlService.getDomainContextUrl();
        assertEquals(base + "?formId=tnd_quotebill&pkId=9&accountId=1", PdsUrlUtil.getUrl("tnd_quotebill", 9));
        // Once an rfiurl parameter is stored, quote-bill links use that address followed by a
        // slash, while the src_project link below keeps the domain address.
        saved("pur_updateparamconfig", "paramkey", "rfiurl", "paramvalue", "https://portal.example/sup");
        assertEquals("https://portal.example/sup/?formId=tnd_quotebill&pkId=9&accountId=1",
                PdsUrlUtil.getUrl("tnd_quotebill", 9));
        assertEquals(base + "?formId=src_project&pkId=9&accountId=1", PdsUrlUtil.getUrl("src_project", 9));
        assertEquals(base + "?formId=bos_list&type=list&billFormId=tnd_quotebill&accountId=1",
                PdsUrlUtil.getListUrl("tnd_quotebill"));
    }

    @Test
    void supplierAdminsGetPortalMessagesUnlessSpecialUsersTakeOver() {
        // User 11 is an enabled admin, user 12 is not an admin, and user 13 is an admin but
        // disabled, so only 11 is expected.
        DynamicObject partner = saved("bos_bizpartner");
        saved("bos_bizpartneruser", "user", 11L, "bizpartner", partner, "isadmin", true);
        saved("bos_bizpartneruser", "user", 12L, "bizpartner", partner);
        saved("bos_bizpartneruser", "user", 13L, "bizpartner", partner, "isadmin", true, "enable", "0");
        Set<Long> partners = Set.of(partner.getLong("id"));
        List<Long> admins = MessageUtil.getEnableAdminSupUserIdsByBizPartner(partners, null);
        assertEquals(List.of(11L), admins);
        // Naming special users replaces the admins, so the result is empty until
        // issendmsgadminuser is set, after which the admins are returned despite the special set.
        assertTrue(MessageUtil.getEnableAdminSupUserIdsByBizPartner(partners, Set.of(12L)).isEmpty());
        ParamUtil.setParam("0DUM2+6E41IA", "issendmsgadminuser", true);
        assertEquals(admins, MessageUtil.getEnableAdminSupUserIdsByBizPartner(partners, Set.of(12L)));

        MessageUtil.sendPortalMsg("T", "C", admins);
        assertEquals(admins, MessageCenterServiceHelper.getSentMessages().get(0).getUserIds());
    }
}
