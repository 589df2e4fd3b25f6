/*
 * Builds the current catalogue's filter by running the filter plug-in registered in the catalogue
 * row's extfilter scheme. The scheme number is read by getExtFilterNumber, which
 * PdsFileGetQFilterByFilter also uses. The bill's id, entity and object, plus the catalogue
 * entity, are handed to ExtFilterUtils as parameters, and the filter it returns becomes the
 * current filter.
 */
package kd.scm.pds.common.archive.getdata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.scm.pds.common.archive.PdsFileContext;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件归档 - 按扩展过滤插件生成资料目录过滤器：运行资料目录行 extfilter（pds_extfilter）方案中注册的过滤插件
 *
 */
public class PdsFileGetQFilterByPlugin implements IPdsFileHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsFileContext context) {
        String number = getExtFilterNumber(context.getCurrentFileObj());
        // A missing scheme fails the context before any plug-in runs.
        if (StringUtils.isBlank(number)) {
            context.setMessage(ResManager.loadKDString("资料目录未设置过滤方案。", "PdsFileGetQFilterByPlugin_0", "scm-pds-common"));
            context.setSucced(false);
            return;
        }
        // Plugins read the bill through these parameters.
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("billid", context.getKeyValue());
        paramMap.put("billentity", context.getEntityId());
        paramMap.put("billobj", context.getBillObj());
        paramMap.put("fileentity", context.getCurrentFileObjEntity());
        QFilter qfilter = ExtFilterUtils.getExtFilterByPlugin("pds_extfilter", number, null, paramMap);
        // No plugin filter leaves nothing to collect rather than selecting every record.
        context.setCurrentQFilter(null == qfilter ? new QFilter("id", "=", 0L) : qfilter);
    }

    /**
     * Returns null when the row is absent, its type lacks extfilter or no scheme is referenced;
     * callers test with isBlank, so a blank number counts the same.
     */
    static String getExtFilterNumber(DynamicObject fileObj) {
        if (null == fileObj || !fileObj.getDataEntityType().getProperties().containsKey("extfilter")) {
            return null;
        }
        DynamicObject extFilterObj = fileObj.getDynamicObject("extfilter");
        return null == extFilterObj ? null : extFilterObj.getString("number");
    }
}
