/*
 * Sets the current catalogue's filter to the records whose parentid equals the bill's key value
 * converted to text, ignoring every option on the catalogue row.
 */
package kd.scm.pds.common.archive.getdata;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.scm.pds.common.archive.PdsFileContext;

/**
 * 文件归档 - 按父单据生成资料目录过滤器：组件数据的 parentid（文本）等于当前单据主键
 *
 */
public class PdsFileGetQFilterByParent implements IPdsFileHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsFileContext context) {
        // Component records keep their bill's pk as text in parentid, as TemplateUtil writes it.
        context.setCurrentQFilter(new QFilter("parentid", "=", String.valueOf(context.getKeyValue())));
    }
}
