/*
 * Mutable context passed between extended filter plugins and their callers, carrying the view,
 * project and bill objects, the scheme settings and the filter being built.
 * IExtFilterPlugin.buildQFilter ANDs each plugin's QFilter into qfilter and joins its text into
 * description. PdsQFilterHelper.buildQFilterDescription then appends one line per base data name
 * to allQFilter and allDescription. Apart from paramMap and isSucced, which start as an empty map
 * and true, every field starts as null, false or zero.
 */
package kd.scm.pds.common.extfilter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ExtFilterContext {
    private IFormView view;
    private DynamicObject projectObj;
    private QFilter ultimateQFilter;
    private boolean isEmpty;
    /**
     * Running filter: null until the first plugin contributes, then the AND of every contribution
     * so far.
     */
    private QFilter qfilter;
    /**
     * buildQFilter appends to this builder in place, so anyone holding the returned builder sees
     * the later additions.
     */
    private StringBuilder description;
    private Map<String, Object> paramMap = new HashMap<String, Object>();
    /**
     * Starts true and stays true unless a caller sets it to false.
     */
    private boolean isSucced = true;
    private String baseDataType;
    private String mainDataType;
    private String baseDataName;
    /**
     * Lines of the form baseDataName:qfilter joined by newlines, one per buildQFilterDescription
     * call that found a qfilter.
     */
    private StringBuilder allQFilter;
    /**
     * Matching lines of the form baseDataName:description, in the same order as allQFilter.
     */
    private StringBuilder allDescription;
    private int randomCount;
    private String number;
    private DynamicObject billObj;
    private String schemeField;
    private String orderBy;
    
    public IFormView getView() {
        return view;
    }
    public void setView(IFormView view) {
        this.view = view;
    }
    public DynamicObject getProjectObj() {
        return projectObj;
    }
    public void setProjectObj(DynamicObject projectObj) {
        this.projectObj = projectObj;
    }
    public QFilter getUltimateQFilter() {
        return ultimateQFilter;
    }
    public void setUltimateQFilter(QFilter ultimateQFilter) {
        this.ultimateQFilter = ultimateQFilter;
    }
    public boolean isEmpty() {
        return isEmpty;
    }
    public void setEmpty(boolean isEmpty) {
        this.isEmpty = isEmpty;
    }
    public QFilter getQfilter() {
        return qfilter;
    }
    public void setQfilter(QFilter qfilter) {
        this.qfilter = qfilter;
    }
    public StringBuilder getDescription() {
        return description;
    }
    public void setDescription(StringBuilder description) {
        this.description = description;
    }
    public Map<String, Object> getParamMap() {
    	// When the field has been set to null, each call returns a new empty map that is not
    	// stored back into the field.
    	if(null == paramMap){
    		return new HashMap<String, Object>();
    	}
        return paramMap;
    }
    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
    public boolean isSucced() {
        return isSucced;
    }
    public void setSucced(boolean isSucced) {
        this.isSucced = isSucced;
    }
	public String getBaseDataType() {
		return baseDataType;
	}
	public void setBaseDataType(String baseDataType) {
		this.baseDataType = baseDataType;
	}
	public String getBaseDataName() {
		return baseDataName;
	}
	public void setBaseDataName(String baseDataName) {
		this.baseDataName = baseDataName;
	}
	public StringBuilder getAllQFilter() {
		return allQFilter;
	}
	public void setAllQFilter(StringBuilder allQFilter) {
		this.allQFilter = allQFilter;
	}
	public StringBuilder getAllDescription() {
		return allDescription;
	}
	public void setAllDescription(StringBuilder allDescription) {
		this.allDescription = allDescription;
	}
	public int getRandomCount() {
		return randomCount;
	}
	public void setRandomCount(int randomCount) {
		this.randomCount = randomCount;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public DynamicObject getBillObj() {
        return billObj;
    }
    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }
    public String getSchemeField() {
		return schemeField;
	}
	public void setSchemeField(String schemeField) {
		this.schemeField = schemeField;
	}
	public String getOrderBy() {
		return orderBy;
	}
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
	 /**
    * Getter method for property <tt>mainDataType</tt>.
    * 
    * @return property value of mainDataType
    */
	public String getMainDataType() {
		return mainDataType;
	}
	 /**
    * Setter method for property <tt>mainDataType</tt>.
    * 
    * @param mainDataType value to be assigned to property mainDataType
    */
	public void setMainDataType(String mainDataType) {
		this.mainDataType = mainDataType;
	}
	
}
