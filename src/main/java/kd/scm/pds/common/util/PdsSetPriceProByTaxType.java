/*
 * Extension handler that shows, hides, enables and disables price and amount fields on a quote
 * view, based on the decision type (tiered when "2", single otherwise) and on the tax type ("2"
 * versus "1" or "3"). The four tiered fields are hidden first, and each branch then re-shows only
 * the ones it needs. setEnable disables every field of a fixed set of six that its caller did not
 * name, and enables the named ones only when the ischanged flag is set.
 */
package kd.scm.pds.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 属性显示控制类
 */
public class PdsSetPriceProByTaxType implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        setPriceProByTaxType(context);
    }

    public void setPriceProByTaxType(ExtPluginContext context) {
        IFormView view = context.getView();
        // When a parameter is absent, "2" and "1" are passed to object2String as fallbacks for the
        // tax type and decision type.
        String taxType = PdsCommonUtils.object2String(context.getParamMap().get("taxtype"), "2");
        String decisionType = PdsCommonUtils.object2String(context.getParamMap().get("decisiontype"), "1");
        boolean isVie = PdsCommonUtils.object2Boolean(context.getParamMap().get("isVie"));
        boolean isChanged = PdsCommonUtils.object2Boolean(context.getParamMap().get("ischanged"));

        // Hiding all tiered fields first means that a tax type other than "1", "2" or "3" leaves
        // them hidden and changes no enable state.
        view.setVisible(false, new String[]{"tieredprice", "tieredtaxprice", "tieredamount", "tieredtaxamount"});
        if (Objects.equals(decisionType, "2")) {
            //分档报价时处理
            view.setVisible(false, new String[] { "maxprice", "maxtaxprice" });
            if ("2".equals(taxType)) {
                view.setVisible(false, new String[] { "maxtaxamount" });
                setEnable(Arrays.asList(new String[] { "amount", "tieredprice","tieredamount" }), view, isChanged);
                view.setVisible(true, new String[] { "tieredprice", "tieredamount" });
            } else if (Objects.equals("1", taxType) || Objects.equals("3", taxType)) {
                view.setVisible(false, new String[] { "maxamount" });
                setEnable(Arrays.asList(new String[] { "taxamount", "tieredtaxprice","tieredtaxamount" }), view, isChanged);
                view.setVisible(true, new String[] { "tieredtaxprice", "tieredtaxamount" });
            }
        } else {
            //单档报价时处理
            view.setVisible(false, new String[] { "maxamount", "maxtaxamount" });
            if ("2".equals(taxType)) {
                view.setVisible(false, new String[] { "maxtaxprice" });
                // In the isVie case only the plain price stays editable and the tiered columns
                // remain hidden; otherwise the tiered price is also enabled and shown.
                if (isVie) {
                    setEnable(Collections.singletonList("price"), view, isChanged);
                } else {
                    setEnable(Arrays.asList(new String[]{"price", "tieredprice"}), view, isChanged);
                    view.setVisible(true, new String[] { "tieredprice", "tieredamount" });
                }
            } else if (Objects.equals("1", taxType) || Objects.equals("3", taxType)) {
                view.setVisible(false, new String[] { "maxprice" });
                if (isVie) {
                    setEnable(Collections.singletonList("taxprice"), view, isChanged);
                } else {
                    setEnable(Arrays.asList(new String[] { "taxprice", "tieredtaxprice" }), view, isChanged);
                    view.setVisible(true, new String[] { "tieredtaxprice", "tieredtaxamount" });
                }
            }
        }
    }

    /**
     * Only the six listed fields are examined, so names such as "tieredamount" in fields are
     * ignored. For example, ["amount", "tieredprice"] with isChanged false disables taxprice,
     * price, taxamount and tieredtaxprice, and leaves amount and tieredprice as they were.
     */
    private void setEnable(List<String> fields, IFormView view, boolean isChanged) {
        List<String> fieldList = Arrays.asList("taxprice", "price", "taxamount", "amount", "tieredprice",
                "tieredtaxprice");
        for (String field : fieldList) {
            if (fields.contains(field)) {
                if (isChanged) {
                    view.setEnable(Boolean.TRUE, -1, new String[] { field });
                }
            } else {
                view.setEnable(Boolean.FALSE, -1, new String[] { field });
            }

        }
    }
}
