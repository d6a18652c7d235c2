/*
 * One constant, FIXED, with the string code "fixed" returned by getValue.
 */
package kd.pmgt.pmct.common.enums;

/**
 * 付款项类型
 */
public enum PayItemTypeEnum {

    FIXED("fixed");

    private final String value;

    PayItemTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
