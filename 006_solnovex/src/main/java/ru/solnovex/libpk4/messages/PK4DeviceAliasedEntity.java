/*
 * Immutable pair of a number and its text alias, used for the area, zone, user, extender and
 * similar parts of a device message. The alias may be null.
 */
package ru.solnovex.libpk4.messages;

public class PK4DeviceAliasedEntity {

    private final long num;
    private final String alias;

    public PK4DeviceAliasedEntity(long num, String alias) {
        this.num = num;
        this.alias = alias;
    }

    public long getNum()
    {
        return num;
    }

    public String getAlias() {
        return alias;
    }


    @Override
    public String toString() {
        return "{num=" + num + ", alias=" + alias + '}';
    }
}
