// Stand-in for the maker's scm common module: writes the workbook to the temp-file cache and opens its URL on the view.
package kd.scm.common.util.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;

public class ExcelUtil {

    private static final int URL_TIMEOUT_SECONDS = 30 * 60;

    public static void exportExcel(IFormView view, ExcelDataEntity data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        data.getWorkbook().write(out);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(data.getFileName(), new ByteArrayInputStream(out.toByteArray()), URL_TIMEOUT_SECONDS);
        view.openUrl(url);
    }
}
