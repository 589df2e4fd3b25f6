package kd.scm.pds.common.mob;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * Dispatches mobile data handling to the registered mobile data handlers.
 *
 */
@SdkPublic
public class PdsMobFacade {

	private PdsMobFacade() {

	}

	/**
	 * handleMobData.
	 *
	 * @param view mobile form view
	 * @param mobEntiry plugin number of the mobile data handlers
	 * @param billObj bill data
	 */
	public static void handleMobData(IFormView view, String mobEntiry, DynamicObject billObj) {
		// Each call builds a fresh context from the plugin factory. Handlers run in the order
		// returned, null entries are skipped, and no handlers means nothing happens.
		PdsMobDataContext context = createContext();
		context.setView(view);
		context.setMobEntiry(mobEntiry);
		context.setBillObj(billObj);
		doHandle(context);
	}

	private static void doHandle(PdsMobDataContext context) {

		List<IPdsMobDataHandler> dataHandlers = getMobDataHandlers(context.getMobEntiry());
		if (dataHandlers == null || dataHandlers.isEmpty()) {
			return;
		}
		for (IPdsMobDataHandler dataHandler : dataHandlers) {
			if (dataHandler == null) {
				continue;
			}
			// Rows are cleared before each handler so one handler's rows never reach the next.
			context.setRows(null);
			dataHandler.process(context);
		}
	}

	private static List<IPdsMobDataHandler> getMobDataHandlers(String pluginNumber) {
		return ExtPluginFactory.getInstance().getExtPluginInstancesSingle(pluginNumber, null);
	}

	private static PdsMobDataContext createContext() {
		// The instance is cast, so any registered replacement must extend PdsMobDataContext.
		return (PdsMobDataContext) ExtPluginFactory.getInstance().getExtPluginInstance(
				PdsMobDataContext.class.getSimpleName(), PdsMobDataContext.class.getName());
	}
}
