/*
 * Builds the current catalogue's filter from a saved filter scheme, combined with a restriction to
 * the bill being archived. The scheme number comes from the catalogue row's extfilter reference
 * through PdsFileGetQFilterByPlugin.getExtFilterNumber. FilterGridUtils returns the saved
 * condition, and the combined result is stored as the current filter that getFileDatas later loads
 * by.
 */
package kd.scm.pds.common.archive.getdata;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.archive.IPdsFileHandler;
import kd.scm.pds.common.archive.PdsFileContext;
import kd.scm.pds.common.extfilter.FilterGridUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件归档 - 按过滤条件生成资料目录过滤器：资料目录行 extfilter（pds_extfilter）方案保存的过滤条件，
 * 并限定为当前单据的数据（单据本身按 id，组件数据按 parentid）
 *
 */
public class PdsFileGetQFilterByFilter implements IPdsFileHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(PdsFileContext context) {
        String number = PdsFileGetQFilterByPlugin.getExtFilterNumber(context.getCurrentFileObj());
        // Without a scheme the context fails and no filter is stored here.
        if (StringUtils.isBlank(number)) {
            context.setMessage(ResManager.loadKDString("资料目录未设置过滤方案。", "PdsFileGetQFilterByFilter_0", "scm-pds-common"));
            context.setSucced(false);
            return;
        }
        Map<String, Object> qfilterMap = FilterGridUtils.getQFilter("pds_extfilter", number);
        QFilter conditionFilter = (QFilter) qfilterMap.get("qfilter");
        // The saved condition narrows the bill's own records: the bill itself (id) when the
        // catalogue entity is the bill's entity, otherwise its component records (parentid).
        QFilter billFilter = StringUtils.equals(context.getEntityId(), context.getCurrentFileObjEntity())
                ? new QFilter("id", "=", context.getKeyValue())
                : new QFilter("parentid", "=", String.valueOf(context.getKeyValue()));
        // A missing saved condition leaves only the bill restriction, so the result is never
        // unrestricted.
        context.setCurrentQFilter(null == conditionFilter ? billFilter : billFilter.and(conditionFilter));
    }

}
