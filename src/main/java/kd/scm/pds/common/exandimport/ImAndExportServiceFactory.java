/*
 * Looks up per-entity import and export implementations through ExtPluginFactory, keyed by the
 * context's entity key; a null key raises KDBizException before any lookup.
 */
package kd.scm.pds.common.exandimport;

import kd.bos.exception.KDBizException;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

public class ImAndExportServiceFactory {

    /**
     * The lookup key is this prefix, a '-' and the entity key; for example, entity "abc" gives
     * "ImAndExportService-abc". Import and export share this key, so one registered plugin is cast
     * to whichever interface is asked for.
     */
    private final static String IMANDEXPORTSERVICE="ImAndExportService";

    public static ExportService getExportService(ExportContext context){
        ExportService service=null;
        String entityKey = context.getEntityKey();
        if(null==entityKey) throw new KDBizException("entityKey is null");
        // If the registered plugin does not implement ExportService, the cast throws
        // ClassCastException. A null result passes through the cast unchanged.
        service = (ExportService) ExtPluginFactory.getInstance().getExtPluginInstance(IMANDEXPORTSERVICE +'-'+ entityKey);
        return service;
    }

    public static ImportService getImportService(ImportContext context){
        ImportService service=null;
        String entityKey = context.getEntityKey();
        if(null==entityKey) throw new KDBizException("entityKey is null");
        // The key is identical to the export lookup, so the plugin for this entity must implement
        // ImportService for this cast to succeed.
        service= (ImportService) ExtPluginFactory.getInstance().getExtPluginInstance(IMANDEXPORTSERVICE +'-'+ entityKey);
        return service;
    }

}
