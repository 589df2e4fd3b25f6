/*
 * Holds the input for must-input validation: a map from required field key to display name, the
 * form view used to find controls, and a free parameter map. The view is transient, so it is not
 * part of the serialized form of this object.
 */
package kd.scm.pds.common.validator;

import java.util.Map;

import kd.bos.form.IFormView;

public class PdsMustInputValidatorData extends SrcValidatorData{
    
    private static final long serialVersionUID = 1L;
    private Map<String, String> mustInputProMap;
    private transient IFormView view;
    
    private Map<String, Object> paramMap;
    
    public Map<String, String> getMustInputProMap() {
        return mustInputProMap;
    }
    
    public void setMustInputProMap(Map<String, String> mustInputProMap) {
        this.mustInputProMap = mustInputProMap;
    }
    
    @Override
    public IFormView getView() {
        return view;
    }
    
    @Override
    public void setView(IFormView view) {
        this.view = view;
    }
    
    public Map<String, Object> getParamMap() {
        return paramMap;
    }
    
    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
