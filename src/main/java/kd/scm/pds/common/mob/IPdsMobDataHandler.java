package kd.scm.pds.common.mob;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IPdsMobDataHandler extends Serializable {
    /**
     * 在过程中进行相关内容的初始化
     * @param context
     */
    void initContext(PdsMobDataContext context);

    /**
     * 获取数据&处理数据
     * @param context
     */
    void getData(PdsMobDataContext context);

    /**
     * 设置数据/写入数据
     * @param context
     */
    void setData(PdsMobDataContext context);

    /**
     * The order is fixed: initContext, then getData, then setData. All three receive the same
     * context object, so each later step sees what the earlier steps stored in it.
     */
    default void process(PdsMobDataContext context) {
        // 初始化执行时需要的一些参数等
        this.initContext(context);
        // 获取数据 & 处理
        this.getData(context);
        // 写入数据
        this.setData(context);
    }
}
