/*
 * Imports records from text, one record per line, where each line is a symbol header and a JSON
 * body separated by "@PDS@". The Reader overload reads every line and hands the list to the list
 * overload. For each line, the list overload checks for the separator, parses the header into a
 * PdsDtsSymbol and, for non-reference records, checks the entity against the "entitykey"
 * parameter. It then passes the line to innerSaveObject, which decides whether to ignore, add or
 * update the record. saveObject saves through the handler registered for the entity, or through
 * PdsDynamicObjHandler when none is registered. Each line yields exactly one response, in input
 * order, and a failed line does not stop the ones after it.
 */
package kd.scm.pds.common.dataimport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.dataimport.handler.PdsDynamicObjHandler;
import kd.scm.pds.common.enums.ImportMode;
import kd.scm.pds.common.enums.ImportStatus;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

public class DataImportService {

    /**
     * json导入
     *
     * @param reader reader
     * @return 导入结果
     * @throws IOException IO异常
     */
    public List<DataImportResponse> doImport(Reader reader, Map<String, Object> param) throws IOException {
        List<String> dts = readDts(reader);
        return doImport(dts, param);
    }

    /**
     * json导入
     *
     * @param dts 导入数据
     * @return 导入结果
     */
    public List<DataImportResponse> doImport(List<String> dts, Map<String, Object> param) {
        List<DataImportResponse> responses = new ArrayList<>(dts.size());
        // Filled with the objects that saved without a failed status.
        List<DynamicObject> successObjs = new ArrayList<>(dts.size());
        for (String dt : dts) {
            DataImportResponse response = new DataImportResponse(ImportStatus.SUCCESS);
            checkValid(response, dt);
            if (response.getStatus() == ImportStatus.FAILED) {
                // A line without the separator has no header to name the entity, so the file name
                // serves as its title.
                response.setEntityTitle(String.valueOf(param.get("fileName")));
                responses.add(response);
                continue;
            }
            // The -1 limit keeps trailing empty parts, so "abc@PDS@" splits to ["abc", ""] and
            // split[1] exists; beyond a second separator, further parts are dropped.
            String[] split = dt.split("@PDS@", -1);
            PdsDtsSymbol pdsDtsSymbol = new PdsDtsSymbol(split[0]);

            // 对应引入导入的资源文件，判断导入的文件格式是不是对应的
            Object entityKey = param.get("entitykey");
            // Reference records skip this check because they may belong to entities other than the
            // imported one.
            if (null != entityKey && !pdsDtsSymbol.isRef()) {
                if (!String.valueOf(entityKey).equals(pdsDtsSymbol.getEntityName())) {
                    // 数据资源文件与导入的数据不匹配，请确认资源是否正确。
                    response = new DataImportResponse(ImportStatus.FAILED, pdsDtsSymbol);
                    response.setMessage(
                            ResManager.loadKDString("资源文件类型与导入的数据不匹配，请确认资源是否正确。", "DataImportService_0", "scm-pds-common"));
                    responses.add(response);
                    continue;
                }
            }

            response = innerSaveObject(successObjs, pdsDtsSymbol, split[1], param == null ? Collections.emptyMap() : param);
            responses.add(response);
        }
        return responses;
    }

    /**
     * Only checks that the separator is present; the header and body are validated later.
     */
    private void checkValid(DataImportResponse response, String line) {
        if (!line.contains("@PDS@")) {
            response.setMessage(ResManager.loadKDString("传入的字符串不合法，未包含特殊分隔符。", "DataImportService_1", "scm-pds-common"));
            response.setStatus(ImportStatus.FAILED);
        }
    }

    /**
     * Applies the rules in this order: an ignored import mode, then an existing reference record,
     * then an existing record under IMPORT_MODE "IGNORED", and only then a save. Any Throwable
     * becomes a failed response.
     */
    private DataImportResponse innerSaveObject(List<DynamicObject> successObjs, PdsDtsSymbol pdsDtsSymbol,
                                               String dataJsonStr, Map<String, Object> param) {
        // 若为忽略的实体对象
        if (ImportMode.IGNORED == pdsDtsSymbol.getImportMode()) {
            return new DataImportResponse(ImportStatus.IGNORED, pdsDtsSymbol);
        }

        // 新增还是更新
        boolean isExisted = isExisted(pdsDtsSymbol.getId(), pdsDtsSymbol.getEntityName());

        // 若为已存在的引用数据
        boolean ignoredRef = pdsDtsSymbol.isRef();
        if (ignoredRef && isExisted) {
            return new DataImportResponse(ImportStatus.IGNORED, pdsDtsSymbol);
        }

        try {
            DataImportResponse response = new DataImportResponse(ImportStatus.SUCCESS, pdsDtsSymbol);
            // 若该数据已存在，且导入方式为忽略
            if (isExisted && ImportMode.IGNORED.name().equals(param.get("IMPORT_MODE"))) {
                response.setStatus(ImportStatus.IGNORED);
                return response;
            }
            DynamicObject obj = saveObject(response, dataJsonStr, isExisted, param);
            ImportStatus status = response.getStatus();
            if (status == ImportStatus.FAILED) {
                return response;
            }
            successObjs.add(obj);
            return response;
        } catch (Throwable e) {
            // Catching Throwable turns one bad record into a failed response instead of aborting
            // the whole batch.
            return new DataImportResponse(e, pdsDtsSymbol);
        }
    }

    private DynamicObject saveObject(DataImportResponse response, String dataStr, boolean isExisted, Map<String, Object> param) {

        // 处理器实现类扩展
        String extNumber = String.format("IDataImport-%s", response.getEntityName());
        DynamicObjectHandler handler = (DynamicObjectHandler) ExtPluginFactory.getInstance()
                .getExtPluginInstance(extNumber);
        if (null == handler) {
            // 默认处理器实现类
            handler = new PdsDynamicObjHandler();
        }
        // This must come before jsonToObject, because the default handler takes its entity and
        // metadata from the response here.
        handler.setResponse(response);
        // json反序列化
        DynamicObject object = handler.jsonToObject(dataStr);
        // 数据预处理
        DynamicObject target = handler.beforeSave(object, !isExisted, param, response.isRef());

        // Still called when beforeSave marked the response failed; the default handler's save then
        // returns without saving.
        handler.save(target, !isExisted, param);
        return target;
    }

    private boolean isExisted(Object id, String entityName) {
        QFilter qFilter = new QFilter("id", "=", id);
        return QueryServiceHelper.exists(entityName, new QFilter[]{qFilter});
    }

    /**
     * Reads the whole input into memory, one entry per line; a blank line is kept and later fails
     * the separator check.
     */
    private List<String> readDts(Reader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line;
        List<String> dts = new ArrayList<>(16);
        while ((line = bufferedReader.readLine()) != null) {
            dts.add(line);
        }
        return dts;
    }

}
