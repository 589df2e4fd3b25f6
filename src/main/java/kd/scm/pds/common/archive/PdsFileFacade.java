/*
 * Static entry points that run registered IPdsFileHandler extension plugins in fixed stages over
 * one PdsFileContext. fileGather runs the get-data, common-gather, special-gather and save-result
 * stages in that order; fileGatherUnsave runs the same stages without saving, and fileArchive is a
 * single stage. Within each stage, handlers run in the order the factory returns them, and each
 * one is skipped once an earlier handler has set isSucced to false. The per-type gather methods
 * and the filter selection run their handlers regardless of that flag.
 */
package kd.scm.pds.common.archive;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 自动归档外观类
 *
 */
@SdkPublic
public class PdsFileFacade {

    /**
     * 自动收集文件,整合自动收集&根据资料目录收集
     *
     * @param context
     *            操作上下文
     */
    public static void fileGather(PdsFileContext context) {
        // Each stage sees what earlier stages wrote into the context, and a failure in any stage
        // leaves every later stage with no handler run.
        getData(context);
        commonGather(context);
        specialGather(context);
        saveResult(context);
    }

    /**
     * 自动收集文件,整合自动收集&根据资料目录收集，不包含保存结果
     *
     * @param context
     *            操作上下文
     */
    public static void fileGatherUnsave(PdsFileContext context) {
        // The save-result stage is left out, so the gathered data stays only in the context.
        getData(context);
        commonGather(context);
        specialGather(context);
    }

    /**
     * 获取数据
     *
     * @param context
     */
    private static void getData(PdsFileContext context) {
        // Handlers are looked up by extension name with no default class given, and on an empty
        // list the loop runs zero times.
        List<IPdsFileHandler> handlers = ExtPluginFactory.getInstance()
            .getExtPluginInstancesSingle("IPdsFileGetData", null);
        for (IPdsFileHandler handler : handlers) {
            // The flag is checked before each handler instead of breaking out of the loop, so the
            // rest of the list is iterated but not run.
            if (context.isSucced()) {
                handler.process(context);
            }
        }
    }

    /**
     * 公共收集
     *
     * @param context
     */
    private static void commonGather(PdsFileContext context) {
        List<IPdsFileHandler> handlers = ExtPluginFactory.getInstance()
            .getExtPluginInstancesSingle("IPdsFileCommonGather", null);
        for (IPdsFileHandler handler : handlers) {
            if (context.isSucced()) {
                handler.process(context);
            }
        }
    }

    /**
     * 特殊收集
     *
     * @param context
     */
    private static void specialGather(PdsFileContext context) {
        List<IPdsFileHandler> handlers = ExtPluginFactory.getInstance()
            .getExtPluginInstancesSingle("IPdsFileSpecialGather", null);
        for (IPdsFileHandler handler : handlers) {
            if (context.isSucced()) {
                handler.process(context);
            }
        }
    }

    /**
     * 保存结果
     *
     * @param context
     */
    private static void saveResult(PdsFileContext context) {
        List<IPdsFileHandler> handlers = ExtPluginFactory.getInstance()
            .getExtPluginInstancesSingle("IPdsFileSaveResult", null);
        for (IPdsFileHandler handler : handlers) {
            if (context.isSucced()) {
                handler.process(context);
            }
        }
    }

    /**
     * 归档功能
     *
     * @param context
     */
    public static void fileArchive(PdsFileContext context) {
        // Expects the context left by fileGather so archive handlers can read the gathered data; a
        // context already marked failed skips every archive handler.
        List<IPdsFileHandler> handlers = ExtPluginFactory.getInstance()
            .getExtPluginInstancesSingle("IPdsFileArchive", null);
        for (IPdsFileHandler handler : handlers) {
            if (context.isSucced()) {
                handler.process(context);
            }
        }
    }

    /**
     * 根据资料目录生成过滤器。实际逻辑调用不同的过滤器模式生成过滤器。
     *
     * @param context
     */
    public static void getQFilterByFilterType(PdsFileContext context) {
        IPdsFileHandler handler = null;
        // Requires currentFileObj to be set. The value picks one handler: "1" the one ending in
        // Key, "2" Parent, "3" Plugin, "4" Filter, and any other value runs nothing. A null
        // filtertype makes the String switch throw NullPointerException.
        String filtertype = context.getCurrentFileObj().getString("filtertype");
        switch (filtertype) {
            case "1":
                handler = (IPdsFileHandler)ExtPluginFactory.getInstance().getExtPluginInstanceSingle(
                    "PdsFileGetQFilterByKey", "kd.scm.pds.common.archive.getdata.PdsFileGetQFilterByKey");
                break;
            case "2":
                handler = (IPdsFileHandler)ExtPluginFactory.getInstance().getExtPluginInstanceSingle(
                    "PdsFileGetQFilterByParent", "kd.scm.pds.common.archive.getdata.PdsFileGetQFilterByParent");
                break;
            case "3":
                handler = (IPdsFileHandler)ExtPluginFactory.getInstance().getExtPluginInstanceSingle(
                    "PdsFileGetQFilterByPlugin", "kd.scm.pds.common.archive.getdata.PdsFileGetQFilterByPlugin");
                break;
            case "4":
                handler = (IPdsFileHandler)ExtPluginFactory.getInstance().getExtPluginInstanceSingle(
                    "PdsFileGetQFilterByFilter", "kd.scm.pds.common.archive.getdata.PdsFileGetQFilterByFilter");
                break;
            default:
                break;
        }
        // Only the one selected handler runs, and the success flag is not checked first.
        if (null != handler) {
            handler.process(context);
        }
    }

    /**
     * 单据附件方式收集资料
     *
     * @param context
     */
    public static void billAttachGather(PdsFileContext context) {
        // Passes a default implementation class name and runs every returned handler without
        // checking isSucced, so it still runs after an earlier failure; the three gather methods
        // below follow the same pattern.
        List<IPdsFileHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
            "PdsFileBillAttachGather", "kd.scm.pds.common.archive.gather.PdsFileBillAttachGather");
        for (IPdsFileHandler handler : handlers) {
            handler.process(context);
        }
    }

    /**
     * 单据行附件方式收集资料
     *
     * @param context
     */
    public static void entryAttachGather(PdsFileContext context) {
        List<IPdsFileHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
            "PdsFileEntryAttachGather", "kd.scm.pds.common.archive.gather.PdsFileEntryAttachGather");
        for (IPdsFileHandler handler : handlers) {
            handler.process(context);
        }
    }

    /**
     * 文档方式收集资料
     *
     * @param context
     */
    public static void reportAttachGather(PdsFileContext context) {
        List<IPdsFileHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
            "PdsFileReportGather", "kd.scm.pds.common.archive.gather.PdsFileReportGather");
        for (IPdsFileHandler handler : handlers) {
            handler.process(context);
        }
    }

    /**
     * 富文本方式收集
     *
     * @param context
     */
    public static void richtextAttachGather(PdsFileContext context) {
        List<IPdsFileHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstancesSingle(
            "PdsFileRichtextGather", "kd.scm.pds.common.archive.gather.PdsFileRichtextGather");
        for (IPdsFileHandler handler : handlers) {
            handler.process(context);
        }
    }

    /**
     * Returns true when the row names neither source types nor source flows; otherwise it returns
     * true if either named set holds the context's matching id. For example, types {5}, flows {}
     * and context type 5 give true; types {5}, flows {7} with context type 6 and flow 7 give true;
     * the same sets with type 6 and flow 8 give false.
     */
    public static boolean isMatchSrctypeOrSrcflow(PdsFileContext context, DynamicObject attachRow,
        String sourcetypeField, String sourceflowField) {
        //菜单没有指定资料类型和流程类型时，直接返回true。
        Set<Long> sourcetypeIds = MultiBasedataUtils.getBasedataIdSet(attachRow, sourcetypeField);
        Set<Long> sourceflowIds = MultiBasedataUtils.getBasedataIdSet(attachRow, sourceflowField);
        // Null and empty sets are treated alike.
        if ((null == sourcetypeIds || sourcetypeIds.size() == 0)
            && (null == sourceflowIds || sourceflowIds.size() == 0)) {
            return true;
        }
        //菜单指定资料类型
        if (null != sourcetypeIds && sourcetypeIds.size() > 0) {
            if (sourcetypeIds.contains(context.getSourcetypeId())) {
                return true;
            }
        }
        //菜单指定流程类型
        if (null != sourceflowIds && sourceflowIds.size() > 0) {
            if (sourceflowIds.contains(context.getSourceflowId())) {
                return true;
            }
        }
        // 其他情况
        return false;
    }

}
