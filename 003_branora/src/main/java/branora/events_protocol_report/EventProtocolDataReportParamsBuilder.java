/*
 * Fluent builder for EventProtocolDataReportParams: obtain an instance from the static factory,
 * chain the with-methods in any order, then call build. build requires all nine values to be
 * non-null and copies their references into a fresh params object; it checks only for null, so
 * empty arrays or an empty map pass. The builder keeps its values after build, so calling build
 * again returns a new params object sharing the same arrays and map.
 */
package branora.events_protocol_report;

import java.util.Map;

import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.prototypes.EventCategoryPrototype;

import branora.common.CommonParamsBuilder;
import branora.common.NoFieldSetException;
import branora.object_events_report.ColorParams;

public final class EventProtocolDataReportParamsBuilder extends CommonParamsBuilder<EventProtocolDataReportParams> {
    private EventProtocolFields[] fields = null;
    private Map<Long, IGuardObject> guardObjects = null;
    private IEnvelope[] envelopes = null;
    private Long startPeriod = null;
    private Long endPeriod = null;
    private String officerName = null;
    private ColorParams colorParams = null;
    private EventCategoryPrototype[] envelopeTypes = null;
    private EventProtocolSortType eventProtocolSortType = null;

    /**
     * Private so instances come only from createEventProtocolDataReportParams().
     */
    private EventProtocolDataReportParamsBuilder() {

    }

    public static EventProtocolDataReportParamsBuilder createEventProtocolDataReportParams() {
        return new EventProtocolDataReportParamsBuilder();
    }

    /**
     * Each with-method overwrites the value stored by any earlier call for the same field and
     * returns this for chaining; passing null puts the field back to unset, which build then
     * rejects.
     */
    public EventProtocolDataReportParamsBuilder withFields(EventProtocolFields[] fields) {
        this.fields = fields;
        return this;
    }

    public EventProtocolDataReportParamsBuilder withGuardObjects(Map<Long, IGuardObject> guardObjects) {
        this.guardObjects = guardObjects;
        return this;
    }

    public EventProtocolDataReportParamsBuilder withEnvelopes(IEnvelope[] envelopes) {
        this.envelopes = envelopes;
        return this;
    }

    public EventProtocolDataReportParamsBuilder withStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
        return this;
    }

    public EventProtocolDataReportParamsBuilder withEndPeriod(Long endPeriod) {
        this.endPeriod = endPeriod;
        return this;
    }

    public EventProtocolDataReportParamsBuilder withOfficerName(String officerName) {
        this.officerName = officerName;
        return this;
    }

    public EventProtocolDataReportParamsBuilder withColorParams(ColorParams colorParams) {
        this.colorParams = colorParams;
        return this;
    }

    public EventProtocolDataReportParamsBuilder withEnvelopeTypes(EventCategoryPrototype[] envelopeTypes) {
        this.envelopeTypes = envelopeTypes;
        return this;
    }

    public EventProtocolDataReportParamsBuilder withEventProtocolSortType(EventProtocolSortType eventProtocolSortType) {
        this.eventProtocolSortType = eventProtocolSortType;
        return this;
    }

    @Override
    public EventProtocolDataReportParams build() throws NoFieldSetException {
        EventProtocolDataReportParams eventProtocolDataReportParams = new EventProtocolDataReportParams();

        // Checks run in this fixed order and stop at the first null, so with both fields and
        // envelopes missing the message is "not set field: fields"; the params object created
        // above is dropped when a check throws.
        checkField(fields, "fields");
        checkField(guardObjects, "guardObjects");
        checkField(envelopes, "envelopes");
        checkField(startPeriod, "startPeriod");
        checkField(endPeriod, "endPeriod");
        checkField(officerName, "officerName");
        checkField(colorParams, "colorParams");
        checkField(envelopeTypes, "envelopeTypes");
        checkField(eventProtocolSortType, "eventProtocolSortType");

        // Copying starts only after every check passes, so a params object is returned only with
        // all nine values non-null.
        eventProtocolDataReportParams.setFields(fields);
        eventProtocolDataReportParams.setGuardObjects(guardObjects);
        eventProtocolDataReportParams.setEnvelopes(envelopes);
        eventProtocolDataReportParams.setStartPeriod(startPeriod);
        eventProtocolDataReportParams.setEndPeriod(endPeriod);
        eventProtocolDataReportParams.setOfficerName(officerName);
        eventProtocolDataReportParams.setColorParams(colorParams);
        eventProtocolDataReportParams.setEnvelopeTypes(envelopeTypes);
        eventProtocolDataReportParams.setEventProtocolSortType(eventProtocolSortType);
        return eventProtocolDataReportParams;
    }
}
