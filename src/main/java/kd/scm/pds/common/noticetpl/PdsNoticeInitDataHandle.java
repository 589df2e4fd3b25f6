/*
 * Installs the two handlers a notice rendering needs on the template context: the custom-data
 * handler and the content handler. The content handler is an extension plugin registered under the
 * interface's simple name, or PdsNoticeContentHandle when none is found. The custom-data handler
 * is looked up by a number built from the template's number, with a default class chosen by the
 * template's entity type: pds_noticetpl gets PdsNoticeCustomDataHandle, any other type the
 * supplier-side class. initData must run before PdsNoticeContentStand reads these handlers from
 * the context.
 */
package kd.scm.pds.common.noticetpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.message.IPdsNoticeSupCustomDataHandle;

public class PdsNoticeInitDataHandle implements IPdsNoticeTplInitDataHandle{

    private static final long serialVersionUID = 1L;

    @Override
    public void initData(PdsNoticeTplContext noticeTplContext) {
        IPdsNoticeCustomDataHandle customDataHandle = getCustomDataHandle(noticeTplContext);
        noticeTplContext.setCustomDataHandle(customDataHandle);
        IPdsNoticeContentHandle contentHandle = getNoticeContextHandle();
        noticeTplContext.setContentHandle(contentHandle);
    }

    private IPdsNoticeContentHandle getNoticeContextHandle(){
        IPdsNoticeContentHandle contentHandle = ExtPluginFactory.getInstance().getExtPluginInstanceSingle(
                IPdsNoticeContentHandle.class.getSimpleName(), null);
        if(null == contentHandle){
            contentHandle = new PdsNoticeContentHandle();
        }
        return contentHandle;
    }

    private IPdsNoticeCustomDataHandle getCustomDataHandle(PdsNoticeTplContext noticeTplContext)
    {
        DynamicObject noticeTpl = noticeTplContext.getNoticeTpl();
        String extPluginNumber = getExtPluginNumber(noticeTpl);
        String defaultClass = null;
        // Any template type other than pds_noticetpl is treated as the supplier-side kind.
        if(!"pds_noticetpl".equals(noticeTpl.getDynamicObjectType().getName())){
            // 供应商
            defaultClass = "kd.scm.pds.common.message.handle.PdsNoticeSupCustomDataHandle";
        }else{
            defaultClass = "kd.scm.pds.common.noticetpl.PdsNoticeCustomDataHandle";
        }
        IPdsNoticeCustomDataHandle customDataHandle = ExtPluginFactory.getInstance().getExtPluginInstanceSingle(
                extPluginNumber, defaultClass);
        return customDataHandle;
    }

    public String getExtPluginNumber(DynamicObject noticeTpl) {
        String number = noticeTpl.getString("number");
        StringBuilder extPluginNumber = new StringBuilder();
        if("pds_noticetpl".equals(noticeTpl.getDynamicObjectType().getName())){
            extPluginNumber.append(IPdsNoticeCustomDataHandle.class.getSimpleName());
        }else{
            // 供应商
            extPluginNumber.append(IPdsNoticeSupCustomDataHandle.class.getSimpleName());
        }
        // A pds_noticetpl numbered "N01" gives "IPdsNoticeCustomDataHandle-N01"; any other type
        // gives "IPdsNoticeSupCustomDataHandle-N01".
        extPluginNumber.append("-").append(number);
        return extPluginNumber.toString();
    }
}
