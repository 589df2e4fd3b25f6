// Stand-in for the host platform: assistant-data field (base data of bos_assistantdata_detail restricted to one group).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

    private String asstTypeId;

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
