/*
 * Defaults the publisher and copy-people fields of a notice from the current user. With no
 * publisher, the current user becomes the publisher, and the copy people become that user and
 * their superior. With a publisher but no copy people, the list becomes the publisher and the
 * current user's superior. Copy people that already exist are left unchanged.
 */
package kd.scm.pds.common.message.initpage;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pds.common.message.IPdsMessageInitPage;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.OrgAndUserUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 项目:供采云(SCM)-PDS采购寻源-通知书/中标通知书/预中标通知书<br>
 * 功能:初始化发布人和抄送人<br>
 */
public class PdsMessageInitPublisher implements IPdsMessageInitPage {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsMessageContext context) {
        initPublisher(context);
    }

    private void initPublisher(PdsMessageContext context) {
        DynamicObject notifyObj = context.getBillObj();
        Object publisher = notifyObj.get("publisher");
        // Read before the null check; the value is only used in the branch where a publisher
        // exists.
        long publisherId = notifyObj.getLong("publisher.id");
        if (null == publisher) { // 发布人为空时，发布人设置为当前用户
            notifyObj.set("publisher_id", RequestContext.get().getCurrUserId());
            long superiorId = OrgAndUserUtils.getSuperiorIdByUserId(
                    RequestContext.get().getCurrUserId());
            Set<Long> baseDataIdSet = PdsCommonUtils.buildSet(superiorId, RequestContext.get().getCurrUserId());
            // 多人基础资料赋值
            MultiBasedataUtils.setMultiBasedataForBillObj(notifyObj, baseDataIdSet, "copypeople");
        } else {
            DynamicObjectCollection copyPeople = notifyObj.getDynamicObjectCollection("copypeople");
            // A non-empty list means copy people were already chosen, so nothing changes.
            if (null != copyPeople && copyPeople.size() > 0) {
                return;
            }
            // In both branches the superior is looked up for the current user, not for the
            // publisher.
            long superiorId = OrgAndUserUtils.getSuperiorIdByUserId(
                    RequestContext.get().getCurrUserId());
            Set<Long> baseDataIdSet = PdsCommonUtils.buildSet(superiorId, publisherId);
            MultiBasedataUtils.setMultiBasedataForBillObj(notifyObj, baseDataIdSet, "copypeople");
        }
    }
}
