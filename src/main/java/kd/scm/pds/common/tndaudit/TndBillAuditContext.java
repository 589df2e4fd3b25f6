/*
 * Holds the state passed to bill audit handlers, since ITndBillAuditHandler.process takes this
 * object. It carries the bill, its ids and related id sets, supplier data, open settings,
 * component maps, and a success flag with an accumulated message. Handlers that share one instance
 * can add to its collections and messages, because the message setters append instead of
 * overwriting.
 */
package kd.scm.pds.common.tndaudit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源协同单审核后事件 上下文
 *
 */
@SdkPublic
public class TndBillAuditContext {
    private String entityName;
    private DynamicObject billObj;
    private String operationKey;
    /**
     * These primitive ids read as 0 until their setters are called.
     */
    private long billId;
    private long projectId;
    
    private String suppliertype; //业务标识
    private long supplierId;//供应商
    /**
     * The id sets and maps start empty, so a handler can add to them directly. A setter stores the
     * given collection itself, so the caller and the context then share it.
     */
    private Set<Long> entryIds = new HashSet<>(); //分录ID
    private Set<Long> srcEntryIds = new HashSet<>(); //上游分录ID
    private Set<Long> purlistIds = new HashSet<>(); //物料清单Id
    private Set<Long> packageIds = new HashSet<>(); //包件号Id
    private Map<Long, DynamicObject> negId_QuoteMap = new HashMap<>();//谈判单id和报价单的map
    private String openType; //开标方式
    /**
     * The boolean and int flags here default to false and 0 until set.
     */
    private boolean isMultipackage; //是否允许多包件
    private String turns; //轮次
    private Map<String, Object> paramMap = new HashMap<>(); //参数map

    /**
     * This is null until the first setMessage call, so getMessage returns null when nothing has
     * been reported.
     */
    private StringBuilder message;
    /**
     * This starts true, so the audit counts as succeeded unless some code calls setSucced(false).
     */
    private boolean isSucced = true;
    private boolean isAudit;

    private Map<String, List<String>> compKey_compConfigMap = new HashMap<>();// 组件配置map
    private String compKey;
    private Map<String, DynamicObject> compKey_compObjMap = new HashMap<>();
    
    private int packageOpenType;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getSuppliertype() {
		return suppliertype;
	}

	public void setSuppliertype(String suppliertype) {
		this.suppliertype = suppliertype;
	}

	public long getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(long supplierId) {
		this.supplierId = supplierId;
	}

	public Set<Long> getEntryIds() {
		return entryIds;
	}

	public void setEntryIds(Set<Long> entryIds) {
		this.entryIds = entryIds;
	}

	public Set<Long> getSrcEntryIds() {
		return srcEntryIds;
	}

	public void setSrcEntryIds(Set<Long> srcEntryIds) {
		this.srcEntryIds = srcEntryIds;
	}

	public Set<Long> getPurlistIds() {
		return purlistIds;
	}

	public void setPurlistIds(Set<Long> purlistIds) {
		this.purlistIds = purlistIds;
	}

	public Set<Long> getPackageIds() {
		return packageIds;
	}

	public void setPackageIds(Set<Long> packageIds) {
		this.packageIds = packageIds;
	}

	public String getOpenType() {
		return openType;
	}

	public void setOpenType(String openType) {
		this.openType = openType;
	}

	public String getTurns() {
		return turns;
	}

	public void setTurns(String turns) {
		this.turns = turns;
	}

	public StringBuilder getMessage() {
        return message;
    }

    /**
     * An empty or missing buffer is started from this text; otherwise a newline separates it from
     * earlier text. For example, "A" then "B" yields "A\nB".
     */
    public void setMessage(String message) {
        if (this.message == null || this.message.length() == 0) {
            this.message = new StringBuilder(message);
        } else {
            this.message.append('\n').append(message);
        }
    }

    /**
     * An empty or missing buffer adopts the given builder object itself, so later appends also
     * change the caller's builder. Otherwise its contents are copied after a newline.
     */
    public void setMessage(StringBuilder message) {
        if (this.message == null || this.message.length() == 0) {
            this.message = message;
        } else {
            this.message.append('\n').append(message);
        }
    }

    public boolean isSucced() {
        return isSucced;
    }

    public void setSucced(boolean isSucced) {
        this.isSucced = isSucced;
    }

    /**
     * The default map is mutable, so handlers can put shared parameters into it without calling
     * the setter.
     */
    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public boolean isAudit() {
        return isAudit;
    }

    public void setAudit(boolean isAudit) {
        this.isAudit = isAudit;
    }

	public Map<Long, DynamicObject> getNegId_QuoteMap() {
		return negId_QuoteMap;
	}

	public void setNegId_QuoteMap(Map<Long, DynamicObject> negId_QuoteMap) {
		this.negId_QuoteMap = negId_QuoteMap;
	}

	/**
	 * @return the compKey_compConfigMap
	 */
	public Map<String, List<String>> getCompKey_compConfigMap() {
		return compKey_compConfigMap;
	}

	/**
	 * @param compKey_compConfigMap the compKey_compConfigMap to set
	 */
	public void setCompKey_compConfigMap(Map<String, List<String>> compKey_compConfigMap) {
		this.compKey_compConfigMap = compKey_compConfigMap;
	}

	/**
	 * @return the compKey
	 */
	public String getCompKey() {
		return compKey;
	}

	/**
	 * @param compKey the compKey to set
	 */
	public void setCompKey(String compKey) {
		this.compKey = compKey;
	}

	/**
	 * @return the compKey_compObjMap
	 */
	public Map<String, DynamicObject> getCompKey_compObjMap() {
		return compKey_compObjMap;
	}

	/**
	 * @param compKey_compObjMap the compKey_compObjMap to set
	 */
	public void setCompKey_compObjMap(Map<String, DynamicObject> compKey_compObjMap) {
		this.compKey_compObjMap = compKey_compObjMap;
	}

	public boolean isMultipackage() {
		return isMultipackage;
	}

	public void setMultipackage(boolean isMultipackage) {
		this.isMultipackage = isMultipackage;
	}

	public int getPackageOpenType() {
		return packageOpenType;
	}

	public void setPackageOpenType(int packageOpenType) {
		this.packageOpenType = packageOpenType;
	}
}
