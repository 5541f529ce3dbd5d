package com.telrelia.ranger;

/**
 * Update event type - what happened to the object
 */
public enum EventType {
    CREATE("create"),   /* Object created */
    UPDATE("update"),   /* Attributes changed, link added/removed/updated */
    DELETE("delete");   /* Object deleted */

    private final String typestr;

    private EventType(String s) {
        typestr = s;
    }
    /**
     * Type string, as written by UpdateEvent.writeToStream
     */
    public String getTypeStr() { return typestr; }
    /**
     * Type for a string from getTypeStr - null if unknown
     */
    public static EventType getTypeByString(String s) {
        for (EventType t : values()) {
            if (t.typestr.equals(s)) return t;
        }
        return null;
    }
}
