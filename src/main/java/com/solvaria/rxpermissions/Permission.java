/*
 * Immutable value pairing a permission name with whether it was granted. Equality and hashing use
 * both fields, so two results for the same name differ when their grant states differ.
 */
package com.solvaria.rxpermissions;

public class Permission {

    /**
     * Must be non-null, because equals and hashCode call methods on it.
     */
    public final String name;
    public final boolean isGranted;

    public Permission(String name, boolean isGranted) {
        this.name = name;
        this.isGranted = isGranted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Permission that = (Permission) o;

        return isGranted == that.isGranted && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        // Mixing in 1 or 0 for the flag keeps hashes consistent with equals.
        result = 31 * result + (isGranted ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Permission{" +
                "name='" + name + '\'' +
                ", granted=" + isGranted +
                '}';
    }
}
