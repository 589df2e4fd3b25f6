package kd.scm.pds.common.archive.getdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.scm.pds.common.archive.PdsFileContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件归档 - 按关键字段生成资料目录过滤器：资料目录实体的关键字段（行上 keyfield，默认 id）等于当前单据主键
 *
 */
public class PdsFileGetQFilterByKey implements IPdsFileHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsFileContext context) {
        DynamicObject fileObj = context.getCurrentFileObj();
        String keyField = null;
        if (null != fileObj && fileObj.getDataEntityType().getProperties().containsKey("keyfield")) {
            keyField = fileObj.getString("keyfield");
        }
        // Without a configured key field the catalogue entity is the bill itself, matched by id.
        if (StringUtils.isBlank(keyField)) {
            keyField = "id";
        }
        context.setCurrentQFilter(new QFilter(keyField, "=", context.getKeyValue()));
    }
}
