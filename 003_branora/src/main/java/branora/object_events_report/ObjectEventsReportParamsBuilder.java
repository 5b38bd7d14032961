/*
 * Gathers the object events report inputs through chained with-methods and produces an
 * ObjectEventsReportParams in build. Every with-method stores its argument and returns this
 * builder, so calls may come in any order and repeating one overwrites the value. build passes all
 * eight values to the inherited checkField before copying them onto a new params object.
 */
package branora.object_events_report;

import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.prototypes.EventCategoryPrototype;

import branora.common.CommonParamsBuilder;
import branora.common.NoFieldSetException;

public final class ObjectEventsReportParamsBuilder extends CommonParamsBuilder<ObjectEventsReportParams> {
    /**
     * Preset to all columns, so withFields is needed only to narrow or reorder them; passing null
     * instead reaches the check in build.
     */
    private EnvelopeFields[] fields = EnvelopeFields.values();
    private IEnvelope[] envelopes = null;
    /**
     * Has no default here; new ColorParams() is the way to ask for a table without colours.
     */
    private ColorParams colorParams = null;
    private Long startDate = null;
    private Long endDate = null;
    private String officerName = null;
    private EventCategoryPrototype[] envelopeTypes = null;
    private IGuardObject guardObject = null;

    /**
     * Private so that the static createObjectEventsReportParams is the only way to start a
     * builder.
     */
    private ObjectEventsReportParamsBuilder() {

    }

    public static ObjectEventsReportParamsBuilder createObjectEventsReportParams() {
        return new ObjectEventsReportParamsBuilder();
    }

    public ObjectEventsReportParamsBuilder withFields(EnvelopeFields[] fields) {
        this.fields = fields;
        return this;
    }

    public ObjectEventsReportParamsBuilder withEnvelopes(IEnvelope[] envelopes) {
        this.envelopes = envelopes;
        return this;
    }

    public ObjectEventsReportParamsBuilder withColorParams(ColorParams colorParams) {
        this.colorParams = colorParams;
        return this;
    }

    public ObjectEventsReportParamsBuilder withStartDate(Long startDate) {
        this.startDate = startDate;
        return this;
    }

    public ObjectEventsReportParamsBuilder withEndDate(Long endDate) {
        this.endDate = endDate;
        return this;
    }

    public ObjectEventsReportParamsBuilder withOfficerName(String officerName) {
        this.officerName = officerName;
        return this;
    }

    public ObjectEventsReportParamsBuilder withEnvelopeTypes(EventCategoryPrototype[] envelopeTypes) {
        this.envelopeTypes = envelopeTypes;
        return this;
    }

    public ObjectEventsReportParamsBuilder withGuardObject(IGuardObject guardObject) {
        this.guardObject = guardObject;
        return this;
    }

    @Override
    public ObjectEventsReportParams build() throws NoFieldSetException {
        ObjectEventsReportParams objectEventsReportParams = new ObjectEventsReportParams();
        // All checks precede the setters, so if checkField raises NoFieldSetException no partly
        // filled params object escapes.
        checkField(fields, "fields");
        checkField(envelopes, "envelopes");
        checkField(colorParams, "colorParams");
        checkField(startDate, "startDate");
        checkField(endDate, "endDate");
        checkField(officerName, "officerName");
        checkField(envelopeTypes, "envelopeTypes");
        checkField(guardObject, "guardObject");

        // References are copied as they are, so arrays set here stay shared with the caller.
        objectEventsReportParams.setFields(fields);
        objectEventsReportParams.setEnvelopes(envelopes);
        objectEventsReportParams.setColorParams(colorParams);
        objectEventsReportParams.setStartDate(startDate);
        objectEventsReportParams.setEndDate(endDate);
        objectEventsReportParams.setOfficerName(officerName);
        objectEventsReportParams.setEnvelopeTypes(envelopeTypes);
        objectEventsReportParams.setGuardObject(guardObject);
        return objectEventsReportParams;
    }
}
