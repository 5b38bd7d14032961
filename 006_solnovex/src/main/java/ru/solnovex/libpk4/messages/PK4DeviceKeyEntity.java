/*
 * Immutable key record whose number, id and alias are public final fields. Device messages list
 * its alias in their info text.
 */
package ru.solnovex.libpk4.messages;

public class PK4DeviceKeyEntity {

    public final int num;
    public final int id;
    public final String alias;

    public PK4DeviceKeyEntity(int num, int id, String alias) {
        this.num = num;
        this.id = id;
        this.alias = alias;
    }

    @Override
    public String toString() {
        return "{num=" + num + ", id=" + id + ", alias=" + alias + '}';
    }
}
