// Stand-in for the host platform: finds attachment records (bd_attachment rows in the store) by uid.
package kd.bos.servicehelper.attachment;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentFieldServiceHelper {

    /** The stored bd_attachment with this uid, or null. */
    public static DynamicObject getAttCreatorByUID(String uid) {
        if (uid == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bd_attachment", "id,uid,name,url,size,type,status",
                new QFilter[] {new QFilter("uid", "=", uid)});
    }
}
