/*
 * Picks the notice content implementation for a template context. A plugin class named by the
 * template is loaded by reflection. If no class is named, the registered IPdsNoticeInterface
 * extension is used. PdsNoticeContentStand is the fallback when neither gives an instance.
 */
package kd.scm.pds.common.noticetpl;

import kd.bos.logging.BizLog;
import kd.bos.util.StringUtils;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PdsNoticeTplFactory {

	public static IPdsNoticeInterface getPdsNoticePluginInstance(PdsNoticeTplContext context) {
		IPdsNoticeInterface pdsNoticeInstant = null;
		String plugin = context.getContentTplPlugin();
		if(!StringUtils.isEmpty(plugin)) {
			try {
				// The class needs a public no-argument constructor. A load or create failure is
				// only logged, and the standard fallback is returned.
				pdsNoticeInstant = (IPdsNoticeInterface)Class.forName(plugin).newInstance();
				return pdsNoticeInstant;
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				BizLog.log(String.format("class forname exception:%s", plugin));
			}
		} else {
			pdsNoticeInstant = (IPdsNoticeInterface)ExtPluginFactory.getInstance().getExtPluginInstanceSingle(IPdsNoticeInterface.class.getSimpleName(), null);
		}
		if(null == pdsNoticeInstant) {
			pdsNoticeInstant = new PdsNoticeContentStand();
		}
		return pdsNoticeInstant;
	}
}
