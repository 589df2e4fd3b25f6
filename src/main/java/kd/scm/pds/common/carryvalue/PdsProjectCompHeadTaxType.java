/*
 * Copies the main form's taxtype into the component header and then refreshes the component view.
 * Any exception from the set or the refresh is caught and ignored.
 */
package kd.scm.pds.common.carryvalue;

import kd.bos.entity.datamodel.IDataModel;

public class PdsProjectCompHeadTaxType implements IPdsCarryValueHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsCarryValueContext context) {
        IDataModel compModel = context.getCompModel();
        //仅仅copy到头部
        try{
            compModel.setValue("taxtype",context.getMainView().getModel().getDataEntity().getString("taxtype"));
            context.getCompView().invokeOperation("refresh");
        }catch (Exception e){

        }
    }
}
