/*
 * Holds one constant, IN, whose getValue yields the string code "in".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 收付方向
 */
public enum PayDirectionEnum {

    IN("in");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
