package kd.scm.pds.common.function;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组件配置取值函数：按对象、属性名和当前值返回实际使用的值
 */
public interface IGetValFunction extends Serializable {

    /**
     * @param obj 单据或分录对象
     * @param pro 属性名
     * @param val 属性当前值
     * @return 转换后的值
     */
    String getVal(DynamicObject obj, String pro, String val);
}
