/*
 * Checks each bill key held by the plugin context against the common source validator and gathers
 * every failure into one message. Each key is split into an id and a type digit. The digit picks
 * the entity and the open type. The bill is then loaded by id and validated, and any messages
 * become one line of the result.
 */
package kd.scm.pds.common.opencontrol.verify;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;

public class PdsBidopenVerifyAllCondition implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        StringBuilder sb = new StringBuilder();
        for (String key : context.getCompKeys()) {
            // A key such as "1001_2" splits into id "1001" and type "2", which maps to tecopen on
            // src_bidassess.
            String[] keys = key.split("\\_");
            String openType = null;
            String entityKey = null;
            if ("1".equals(keys[1])) {
                openType = "aptopen";
                entityKey = "src_aptitudeaudit";
            } else if ("2".equals(keys[1])) {
                openType = "tecopen";
                entityKey = "src_bidassess";
            } else if ("3".equals(keys[1])) {
                openType = "bizopen";
                entityKey = "src_compare";
            } else {
                // Any other type digit is skipped, so that key adds nothing to the message.
                continue;
            }

            DynamicObject billObj = BusinessDataServiceHelper.loadSingle(PdsCommonUtils.object2Long(keys[0]), entityKey);
            List<String> messageList = SrcCommonValidatorHelper.validate(billObj, entityKey, openType, null, null);
            if (null != messageList && messageList.size() > 0) {
                // Each failing bill adds one line of the form "billno bidname: messages".
                sb.append(billObj.getString("billno"));
                sb.append(" ");
                sb.append(billObj.getString("bidname"));
                sb.append(": ");
                sb.append(PdsCommonUtils.list2String(messageList));
                sb.append("\n");
            }
        }

        // The builder is set even when it is empty, that is, when every bill passed or no key
        // matched.
        context.setMessage(sb);
    }

}
