/*
 * Assembles the object events report for one guarded object as a ReportStructure.
 * getReportStructure builds the title from a fixed name plus the object's UIN, prepares the object
 * lines, asks ObjectEventsData for the event table and CommonReport for the time and officer
 * lines, then adds everything in display order. The event count and the filter line come from the
 * same params as the table, so all three describe the same envelopes.
 */
package branora.object_events_report;

import java.util.Arrays;
import java.util.stream.Collectors;

import smpo.common.interfaces.IGuardObject;
import smpo.common.prototypes.EventCategoryPrototype;
import smpo.common.prototypes.GuardObjectPrototype;

import branora.CommonReport;
import branora.Table;
import branora.structure.HeaderElement;
import branora.structure.ReportStructure;
import branora.structure.TableElement;
import branora.structure.TextElement;
import branora.style.TextAlign;
import branora.util.StringValueGenerator;

public class ObjectEventsReport {
    private static final String currentObjectsStateReport = "Отчет по протоколу событий на охраняемом объекте";

    public static ReportStructure getReportStructure(ObjectEventsReportParams objectEventsReportParams) {
        IGuardObject guardObject = objectEventsReportParams.getGuardObject();
        // The same full name titles both the structure and the header element that is added first.
        String fullReportName = currentObjectsStateReport + " " + StringValueGenerator.getObjectUIN(guardObject);
        ReportStructure reportStructure = new ReportStructure(fullReportName);
        String objectNumber = "ИН объекта: " + guardObject.getNumber();
        String objectName = "Название объекта: ";
        // Prototype objects show their name; any other IGuardObject falls back to its description.
        if (guardObject instanceof GuardObjectPrototype) {
            GuardObjectPrototype objectPrototype = (GuardObjectPrototype) guardObject;
            objectName += objectPrototype.getName();
        } else {
            objectName += guardObject.getDescription();
        }
        // getAddress must not return null here, since toString is called on it directly.
        String objectAddress = "Адрес объекта: " + guardObject.getAddress().toString();
        // Counts every envelope passed in, which equals the number of rows in the table built
        // below.
        String totalEnvelopes = "Всего событий: " + objectEventsReportParams.getEnvelopes().length;


        Table table = ObjectEventsData.createTable(objectEventsReportParams);
        TextElement reportEventsStartTimeElement = CommonReport.getReportEventsStartTimeElement(objectEventsReportParams.getStartDate());
        reportEventsStartTimeElement.setTextAlign(TextAlign.Right);
        TextElement reportEventsEndTimeElement = CommonReport.getReportEventsEndTimeElement(objectEventsReportParams.getEndDate());
        reportEventsEndTimeElement.setTextAlign(TextAlign.Right);
        TextElement reportCreateTimeElement = CommonReport.getReportCreateTimeElement();
        reportCreateTimeElement.setTextAlign(TextAlign.Left);
        TextElement officerNameTextElement = CommonReport.getOfficerNameTextElement(objectEventsReportParams.getOfficerName());
        officerNameTextElement.setTextAlign(TextAlign.Left);
        // The order of these calls is the order in the report: title, period start and end aligned
        // right, object number, name and address, creation time and officer aligned left, then the
        // table, the event count and the filter line.
        reportStructure.addElement(new HeaderElement(fullReportName));
        reportStructure.addElement(reportEventsStartTimeElement);
        reportStructure.addElement(reportEventsEndTimeElement);
        reportStructure.addElement(new TextElement(objectNumber, TextAlign.Left));
        reportStructure.addElement(new TextElement(objectName, TextAlign.Left));
        reportStructure.addElement(new TextElement(objectAddress, TextAlign.Left));
        reportStructure.addElement(reportCreateTimeElement);
        reportStructure.addElement(officerNameTextElement);
        reportStructure.addElement(new TableElement(table));
        reportStructure.addElement(new TextElement(totalEnvelopes));
        // Joins the descriptions of the selected event types with a comma and space; an empty
        // array leaves nothing after the filter label.
        String envelopesFilterList =
                Arrays.stream(objectEventsReportParams.getEnvelopeTypes())
                        .map(EventCategoryPrototype::getDescription)
                        .collect(Collectors.joining(", "));
        reportStructure.addElement(new TextElement("Фильтр по событиям: " + envelopesFilterList));

        return reportStructure;
    }
}
