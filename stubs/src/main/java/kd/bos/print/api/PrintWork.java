// Stand-in for the host platform: a print job (tasks, language, export type, extra parameters).
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintWork {

    private String printLang;
    private String expType;
    private List<PrintTask> taskList = new ArrayList<>();
    private Map<String, Object> extParam = new HashMap<>();

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam;
    }
}
