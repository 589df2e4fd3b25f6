/*
 * The contract an entity-specific exporter implements; instances come from
 * ImAndExportServiceFactory.getExportService.
 */
package kd.scm.pds.common.exandimport;

public interface ExportService {

    //数据导出
    void exportData(ExportContext context);
    //模板导出
    void exportTpl(ExportContext context);
}
