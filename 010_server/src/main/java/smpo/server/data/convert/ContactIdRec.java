/*
 * Mutable record of one incoming event: qualifier, event code, zone, area and timestamp, which it
 * exposes through IContactIdRec, plus oid and imei. Fields are public and also have plain setters,
 * so callers may fill it either way and nothing is validated. EventConverter.fromAcid takes it as
 * input.
 */
package smpo.server.data.convert;

import java.sql.Timestamp;

import smpo.common.interfaces.IContactIdRec;

public class ContactIdRec implements IContactIdRec {

    public String         qualifier;
    public int            eventCode;
    public int            zone;
    public int            area;
    public Timestamp      ts;
    public long           oid;
    public String         imei;

    public ContactIdRec() {
    }

    @Override
    public String toString() {
        // Concatenates with no separator; for example, qualifier "E" and eventCode 130 give
        // "E130", and a null qualifier prints as "null130".
        return qualifier + eventCode;
    }

    @Override
    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    @Override
    public int getEventCode() {
        return eventCode;
    }

    public void setEventCode(int eventCode) {
        this.eventCode = eventCode;
    }

    @Override
    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    @Override
    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    @Override
    public Timestamp getTs() {
        return ts;
    }

    public void setTs(Timestamp ts) {
        this.ts = ts;
    }

    public long getOid() {
        return oid;
    }

    public void setOid(long oid) {
        this.oid = oid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

}
