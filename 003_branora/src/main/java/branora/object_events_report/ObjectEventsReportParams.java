/*
 * Carries the inputs of the object events report: selected columns, the guarded object, its
 * envelopes, colour settings, period bounds, officer name and event type filter.
 * ObjectEventsReportParamsBuilder fills instances in, and ObjectEventsReport and ObjectEventsData
 * read them; getters return the stored arrays themselves rather than copies.
 */
package branora.object_events_report;

import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.prototypes.EventCategoryPrototype;

public class ObjectEventsReportParams {
    /**
     * Defaults to every column in declaration order, NN through TYPE, which also fixes the column
     * order of the table.
     */
    private EnvelopeFields[] fields = EnvelopeFields.values();
    private IGuardObject guardObject = null;
    private IEnvelope[] envelopes = null;
    private ColorParams colorParams = null;
    private Long startDate = null;
    private Long endDate = null;
    private String officerName = null;
    private EventCategoryPrototype[] envelopeTypes = null;

    /**
     * Package-private, so code outside this package cannot create instances directly and relies on
     * the builder here.
     */
    ObjectEventsReportParams() {

    }

    public EnvelopeFields[] getFields() {
        return fields;
    }

    public void setFields(EnvelopeFields[] fields) {
        this.fields = fields;
    }

    public IGuardObject getGuardObject() {
        return guardObject;
    }

    public void setGuardObject(IGuardObject guardObject) {
        this.guardObject = guardObject;
    }

    public IEnvelope[] getEnvelopes() {
        return envelopes;
    }

    public void setEnvelopes(IEnvelope[] envelopes) {
        this.envelopes = envelopes;
    }

    public ColorParams getColorParams() {
        return colorParams;
    }

    public void setColorParams(ColorParams colorParams) {
        this.colorParams = colorParams;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public String getOfficerName() {
        return officerName;
    }

    public void setOfficerName(String officerName) {
        this.officerName = officerName;
    }

    public EventCategoryPrototype[] getEnvelopeTypes() {
        return envelopeTypes;
    }

    public void setEnvelopeTypes(EventCategoryPrototype[] envelopeTypes) {
        this.envelopeTypes = envelopeTypes;
    }
}
