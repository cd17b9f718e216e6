/*
 * Maps each supported communication address handle type to its display label and back, rejecting
 * any label that matches neither constant.
 */
package com.jaltatia.cas.drs.dao.util;

public enum CommAddrHandleType {
    JALTATIA_E164("Jaltatia E.164"),
    JALTATIA_SIP("Jaltatia SIP");

    private final String type;

    private CommAddrHandleType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Reverse lookup by exact, case-sensitive label match; a null or unknown label such as
     * "Jaltatia sip" throws IllegalArgumentException rather than returning null.
     */
    public static CommAddrHandleType getType(String type) {
        if (JALTATIA_E164.getType().equals(type)) {
            return JALTATIA_E164;
        } else if (JALTATIA_SIP.getType().equals(type)) {
            return JALTATIA_SIP;
        } else {
            throw new IllegalArgumentException("Type " + type + " is not supported.");
        }
    }
}
