/*
 * Connects the data-source executor to the mobile data-handler contract, where only getData does
 * work and initContext and setData are empty. It runs the executor for the context's mobile entity
 * key, copies that key's rows into the context when the context has none yet, and stores the whole
 * result as an extension under EXT_KEY_FULLRESULT.
 */
package kd.scm.pds.common.datasource;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pds.common.mob.IPdsMobDataHandler;
import kd.scm.pds.common.mob.PdsMobDataContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PdsDataSourceMobAdapter implements IPdsMobDataHandler {

    private static final long serialVersionUID = 1L;

    private static final Log LOGGER = LogFactory.getLog(PdsDataSourceMobAdapter.class);

    public static final String EXT_KEY_FULLRESULT = "pdsDataSource_fullResult";

    @Override
    public void initContext(PdsMobDataContext context) {

    }

    @Override
    public void getData(PdsMobDataContext context) {
        // Returns quietly when there is no bill, no entity type or no mobile entity key, leaving
        // the context unchanged.
        if (context == null || context.getBillObj() == null
                || context.getBillObj().getDataEntityType() == null) {
            return;
        }
        String mobEntiry = context.getMobEntiry();
        if (mobEntiry == null || mobEntiry.isEmpty()) {
            return;
        }
        DynamicObject billObj = context.getBillObj();
        try {
            PdsDataSourceResult result = PdsDataSourceExecutor.execute(mobEntiry, billObj, context.getView());
            if (result == null) {
                return;
            }
            List<DynamicObject> rows = result.getEntryDataMap().get(mobEntiry);
            // Rows already on the context win: a context holding three rows keeps them even if the
            // executor returned five.
            if (rows != null && !rows.isEmpty() && (context.getRows() == null || context.getRows().length == 0)) {
                context.setRows(rows.toArray(new DynamicObject[0]));
            }
            context.putExt(EXT_KEY_FULLRESULT, result);
        } catch (RuntimeException ex) {
            LOGGER.error("[PdsDataSourceMobAdapter] getData fail, mobEntiry={}", mobEntiry, ex);
        }
    }

    @Override
    public void setData(PdsMobDataContext context) {

    }
}
