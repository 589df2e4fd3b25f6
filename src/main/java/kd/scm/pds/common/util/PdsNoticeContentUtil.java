/*
 * Rewrites placeholders in a notice template so plain {field} tokens become {entityKey$field},
 * leaving tokens that already contain $ or name a system field from PdsNoticeTplUtil untouched.
 */
package kd.scm.pds.common.util;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 通知内容模板处理工具类
 */

public class PdsNoticeContentUtil {
    private static Log logger = LogFactory.getLog(PdsNoticeContentUtil.class);

    /**
     * 简单的对已经输入的模板文件进行处理，添加实体固定前缀
     * 
     * @param content 输入内容文字
     * @param entityKey 实体编号
     * @return string
     */
    public static String updateContentTplKey(String content, String entityKey) {
        String regex = "\\{[^}]*\\}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(content);

        Set<String> specialFieldsSet = PdsNoticeTplUtil.getSpecialFieldsSet();

        // The matcher scans the original text, so each replace edits content without shifting
        // later matches; replace also changes every copy of the same token at once.
        while (m.find()) {
            String g = m.group();
            // 先排除已带$前缀的规范字段
            if (g.contains("$")) {
                continue;
            }
            String fieldContext = g.substring(1, g.length() - 1);
            String realPro = fieldContext;
            // For "{amount,2}" only "amount" is checked against the system fields, but the whole
            // "amount,2" is kept inside the new token.
            if (fieldContext.indexOf(',') != -1) {
                String[] fields = fieldContext.split("\\,");
                realPro = fields[0];
            }
            // 系统固定字段不需要处理
            if (specialFieldsSet.contains(realPro)) {
                continue;
            }
            StringBuilder gStrBuilder = new StringBuilder();
            gStrBuilder.append("{").append(entityKey).append("$").append(fieldContext).append("}");
            // Example: with entityKey pds_x, "{billno}" becomes "{pds_x$billno}".
            content = content.replace(g, gStrBuilder.toString());
        }
        logger.info("$$$updateContentTplKey cotent");
        return content;
    }

}
