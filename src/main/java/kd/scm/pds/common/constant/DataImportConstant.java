/*
 * Holds string keys for data import and export: file URL and file name keys, import mode and
 * import data keys, an ignore flag, the entity key, and the export, export-zip and import action
 * names.
 */
package kd.scm.pds.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * 数据导入常量类
 *
 */
@SdkPublic
public class DataImportConstant {
    
    public static final String URL = "url";
    
    public static final String NAME = "name";
    
    public static final String FILEURLS = "fileUrls";
    
    public static final String FILENAMES = "fileNames";
    
    public static final String FILENAME = "fileName";
    
    public static final String IMPORTMODEL = "importmodel";
    
    public static final String IMPORT_DATA = "importdata";
    
    public static final String IGNORE = "ignore";
    
    public static final String ENTITYKEY = "entitykey";
    
    /**
     * Unlike the other values, this one is wrapped in @ signs, which makes it unlikely to appear
     * inside ordinary keys or values.
     */
    public static final String SPLIT_UNIQUEKEY = "@PDS@";
    
    public static final String EXPORT = "export";
    
    public static final String EXPORTZIP = "exportzip";
    
    public static final String IMPORT = "import";

}
