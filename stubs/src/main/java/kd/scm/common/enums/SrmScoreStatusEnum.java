// Stand-in for the maker's scm common module: score task business status codes (to be scored, partly scored, scored).
package kd.scm.common.enums;

public enum SrmScoreStatusEnum {
    TOBESCORE("A"), PARTSCORED("B"), SCORED("C");

    private final String value;

    SrmScoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
