// Stand-in for the maker's scm common module: bid status codes of the vie bill (bidding = C).
package kd.scm.common.enums;

public enum BidStatusEnum {
    BIDDING("C");

    private final String val;

    BidStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
