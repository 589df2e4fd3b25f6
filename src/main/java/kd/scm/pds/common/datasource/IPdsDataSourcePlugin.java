package kd.scm.pds.common.datasource;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据源“业务取数插件”扩展契约。
 * <p>
 * 以扩展插件承载业务复杂的取数逻辑，由插件自行按业务规则取源数据，输出目标单列即可。
 * </p>
 *
 */
@SdkPublic
public interface IPdsDataSourcePlugin extends Serializable {

    /**
     * 执行取数（核心方法）。
     * <p>
     * 内部可基于 ctx.getBillObj() 取源单，借助 ctx.getTargetEntryKey() 知晓
     * 目标分录，自行做单据间或子表查询，输出目标单列。
     * </p>
     *
     * @param ctx 取数上下文
     * @return 取出的行集合
     *
     */
    List<DynamicObject> fetchData(PdsDataSourceContext ctx);
}
