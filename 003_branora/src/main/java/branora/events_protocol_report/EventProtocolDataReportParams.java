/*
 * Mutable holder for everything the event protocol report needs: columns, guard objects by id,
 * envelopes, period bounds, officer name, color settings, envelope types and sort order. Every
 * field starts null; the builder fills all of them after checking each is non-null, and
 * EventProtocolReport later replaces the envelope array with a sorted copy before the table is
 * built from it.
 */
package branora.events_protocol_report;

import java.util.Map;

import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.prototypes.EventCategoryPrototype;

import branora.object_events_report.ColorParams;

public class EventProtocolDataReportParams {
    private EventProtocolFields[] fields = null;
    /**
     * Keyed by guard object id; EventProtocolData looks up each envelope's object id here.
     */
    private Map<Long, IGuardObject> guardObjects = null;
    private IEnvelope[] envelopes = null;
    /**
     * Start and end are epoch milliseconds, turned into Timestamps by CommonReport for the period
     * lines.
     */
    private Long startPeriod = null;
    private Long endPeriod = null;
    private String officerName = null;
    private ColorParams colorParams = null;
    private EventCategoryPrototype[] envelopeTypes = null;
    private EventProtocolSortType eventProtocolSortType = null;

    public EventProtocolFields[] getFields() {
        return fields;
    }

    public void setFields(EventProtocolFields[] fields) {
        this.fields = fields;
    }

    public Map<Long, IGuardObject> getGuardObjects() {
        return guardObjects;
    }

    public void setGuardObjects(Map<Long, IGuardObject> guardObjects) {
        this.guardObjects = guardObjects;
    }

    public IEnvelope[] getEnvelopes() {
        return envelopes;
    }

    /**
     * Setters store the reference as given; EventProtocolReport calls this one to swap in the
     * sorted array, so any other holder of this params object sees the new order.
     */
    public void setEnvelopes(IEnvelope[] envelopes) {
        this.envelopes = envelopes;
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
    }

    public Long getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(Long endPeriod) {
        this.endPeriod = endPeriod;
    }

    public String getOfficerName() {
        return officerName;
    }

    public void setOfficerName(String officerName) {
        this.officerName = officerName;
    }

    public ColorParams getColorParams() {
        return colorParams;
    }

    public void setColorParams(ColorParams colorParams) {
        this.colorParams = colorParams;
    }

    public EventCategoryPrototype[] getEnvelopeTypes() {
        return envelopeTypes;
    }

    public void setEnvelopeTypes(EventCategoryPrototype[] envelopeTypes) {
        this.envelopeTypes = envelopeTypes;
    }

    public EventProtocolSortType getEventProtocolSortType() {
        return eventProtocolSortType;
    }

    public void setEventProtocolSortType(EventProtocolSortType eventProtocolSortType) {
        this.eventProtocolSortType = eventProtocolSortType;
    }
}
