/*
 * Sets the current catalogue's filter to the single record whose id equals the bill's key value,
 * ignoring the catalogue row's options.
 */
package kd.scm.pds.common.archive.getdata;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.scm.pds.common.archive.PdsFileContext;

/**
 * 文件归档 - 按关键字段生成资料目录过滤器：资料目录实体的主键（id）等于当前单据主键
 *
 */
public class PdsFileGetQFilterByKey implements IPdsFileHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsFileContext context) {
        context.setCurrentQFilter(new QFilter("id", "=", context.getKeyValue()));
    }
}
