package com.galrelor.domain;

/**
 * The kind of program a service category or pricing option belongs to.
 */
public enum ProgramType {
    CLASS, ENROLLMENT, APPOINTMENT, MEDIA, OTHER;

    /**
     * The type with the given name (case-insensitive, "Class", "Enrollment", ...); OTHER for an
     * unknown or missing name.
     */
    public static ProgramType fromName(String name) {
        if (name != null) {
            for (ProgramType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return OTHER;
    }
}
