/*
 * Default custom-data handler for pds_noticetpl templates that hands both header and table
 * requests to an extension plugin looked up on every call under a number built from the entity
 * key. When that lookup yields null, both methods return null, which PdsNoticeContentStand turns
 * into empty data.
 */
package kd.scm.pds.common.noticetpl;

import java.util.List;
import java.util.Map;

import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.message.IPdsNoticeSupCustomDataHandle;
import kd.scm.pds.common.noticetpl.context.PdsNoticeCustomDataContext;

public class PdsNoticeCustomDataHandle implements IPdsNoticeCustomDataHandle {

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, String> getCustomHeadData(PdsNoticeCustomDataContext dataContext) {
        IPdsNoticeSupCustomDataHandle customDataHandle = getExtPlugin(dataContext);
        return (null == customDataHandle) ? null : customDataHandle.getCustomHeadData(dataContext);
    }

    @Override
    public List<Map<String, String>> getCustomTableData(PdsNoticeCustomDataContext dataContext) {
        IPdsNoticeSupCustomDataHandle customDataHandle = getExtPlugin(dataContext);
        return (null == customDataHandle) ? null : customDataHandle.getCustomTableData(dataContext);
    }

    private IPdsNoticeSupCustomDataHandle getExtPlugin(PdsNoticeCustomDataContext dataContext){
        String entityKey = dataContext.getEntityKey();
        // Entity key "pds_bill" gives the number "IPdsNoticeCustomDataHandle-pds_bill".
        String extPluginNumber = IPdsNoticeCustomDataHandle.class.getSimpleName() + "-" + entityKey;

        IPdsNoticeSupCustomDataHandle customDataHandle = ExtPluginFactory.getInstance().getExtPluginInstanceSingle(
                extPluginNumber, null);
        return customDataHandle;
    }


}
