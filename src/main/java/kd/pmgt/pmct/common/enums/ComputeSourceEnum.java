/*
 * One constant, CLAIM, whose getValue returns the string code "claim".
 */
package kd.pmgt.pmct.common.enums;

/**
 * 付款项计算来源
 */
public enum ComputeSourceEnum {

    CLAIM("claim");

    private final String value;

    ComputeSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
