/*
 * Assembles the event protocol report: period bounds, creation time and officer name as aligned
 * text lines, then the event table, a total count, the envelope type descriptions and the sort
 * order used. It sorts the envelopes by the params' sort type and writes the sorted array back
 * into the params, because EventProtocolData.createTable reads envelopes from there, so the sort
 * must come before table creation. Elements go into the ReportStructure in a fixed order,
 * independent of the order they are built in.
 */
package branora.events_protocol_report;

import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Collectors;

import smpo.common.interfaces.IEnvelope;
import smpo.common.prototypes.EventCategoryPrototype;

import branora.CommonReport;
import branora.Table;
import branora.structure.HeaderElement;
import branora.structure.ReportStructure;
import branora.structure.TableElement;
import branora.structure.TextElement;
import branora.style.TextAlign;

public class EventProtocolReport {
    /**
     * Used both as the report structure's name and as the visible header.
     */
    private final static String eventProtocolReportText = "Отчет по протоколу событий";

    public static ReportStructure getReportStructure(EventProtocolDataReportParams eventProtocolDataReportParams) {
        ReportStructure reportStructure = new ReportStructure(eventProtocolReportText);
        HeaderElement headerElement = new HeaderElement(eventProtocolReportText);
        TextElement reportEventsStartTimeElement = CommonReport.getReportEventsStartTimeElement(eventProtocolDataReportParams.getStartPeriod());
        reportEventsStartTimeElement.setTextAlign(TextAlign.Right);
        TextElement reportEventsEndTimeElement = CommonReport.getReportEventsEndTimeElement(eventProtocolDataReportParams.getEndPeriod());
        reportEventsEndTimeElement.setTextAlign(TextAlign.Right);
        TextElement reportCreateTimeElement = CommonReport.getReportCreateTimeElement();
        reportCreateTimeElement.setTextAlign(TextAlign.Left);
        TextElement officerNameTextElement = CommonReport.getOfficerNameTextElement(eventProtocolDataReportParams.getOfficerName());
        officerNameTextElement.setTextAlign(TextAlign.Left);

        IEnvelope[] envelopes=eventProtocolDataReportParams.getEnvelopes();
        // Stream.sorted is stable, so envelopes with equal object ids or equal receive times keep
        // their incoming order; the time sorts call compareTo on receive times, so each envelope
        // needs a non-null receive time. Example: times t1 < t2 < t3 arriving as t1, t3, t2 become
        // t3, t2, t1 for BY_TIME_NEW_FIRST and t1, t2, t3 for BY_TIME_OLD_FIRST.
        switch (eventProtocolDataReportParams.getEventProtocolSortType()){
            case BY_GUARD_OBJECT:{
                envelopes=Arrays.stream(envelopes).sorted(Comparator.comparingLong(IEnvelope::getObjectID)).toArray(IEnvelope[]::new);
                break;
            }
            case BY_TIME_NEW_FIRST:{
                envelopes=Arrays.stream(envelopes).sorted((o1, o2) -> o2.getReceiveTime().compareTo(o1.getReceiveTime())).toArray(IEnvelope[]::new);
                break;
            }
            case BY_TIME_OLD_FIRST:{
                envelopes=Arrays.stream(envelopes).sorted(Comparator.comparing(IEnvelope::getReceiveTime)).toArray(IEnvelope[]::new);
                break;
            }
        }

        // Mutates the caller's params; from here on their envelope array is the sorted one.
        eventProtocolDataReportParams.setEnvelopes(envelopes);

        TextElement sortTypeTextElement=new TextElement("Сортировка: "+eventProtocolDataReportParams.getEventProtocolSortType().toString());
        Table table = EventProtocolData.createTable(eventProtocolDataReportParams);
        TableElement tableElement = new TableElement(table);
        // Counts all envelopes given, since the sort neither drops nor adds any.
        String totalEnvelopes = "Всего событий: " + envelopes.length;
        // An empty envelope type array yields an empty list after the filter label.
        String envelopesFilterList = Arrays.stream(eventProtocolDataReportParams.getEnvelopeTypes()).map(EventCategoryPrototype::getDescription).collect(Collectors.joining(", "));

        reportStructure.addElement(headerElement);
        reportStructure.addElement(reportEventsStartTimeElement);
        reportStructure.addElement(reportEventsEndTimeElement);
        reportStructure.addElement(reportCreateTimeElement);
        reportStructure.addElement(officerNameTextElement);
        reportStructure.addElement(tableElement);
        reportStructure.addElement(new TextElement(totalEnvelopes));
        reportStructure.addElement(new TextElement("Фильтр по событиям: " + envelopesFilterList));
        reportStructure.addElement(sortTypeTextElement);
        return reportStructure;
    }}
