/*
 * The contract for per-entity importers; validateImportData reports a boolean verdict on the
 * context's data.
 */
package kd.scm.pds.common.exandimport;

public interface ImportService {

    //附件导入
    void upload(ImportContext context);
    //数据导入
    void importData(ImportContext context);
    //数据导入校验
    boolean validateImportData(ImportContext context);
}
