/*
 * Assembles the object card report as an ordered list of elements: a title with the object's
 * number, a left-aligned creation time, the field table from ObjectCardData, then optional image
 * and plan sections. The guard object in the params must be set before the call, since its number
 * is read first.
 */
package branora.reports.object_card_report;

import java.util.Map;

import smpo.common.prototypes.GuardObjectPrototype;

import branora.CommonReport;
import branora.Table;
import branora.structure.HeaderElement;
import branora.structure.ImageElement;
import branora.structure.ReportStructure;
import branora.structure.TableElement;
import branora.structure.TextElement;
import branora.style.TextAlign;

public class ObjectCardReport extends CommonReport {
    private static final String REPORT_TITLE_PATTERN = "Отчет по карточке объекта ";


    public static ReportStructure createObjectCardReport(ObjectCardReportParams objectCardReportParams) {

        ReportStructure reportStructure = new ReportStructure("");
        GuardObjectPrototype guardObject = objectCardReportParams.getGuardObject();

        reportStructure.addElement(new HeaderElement(REPORT_TITLE_PATTERN + guardObject.getNumber()));
        TextElement reportCreateTimeElement = getReportCreateTimeElement();
        reportCreateTimeElement.setTextAlign(TextAlign.Left);
        reportStructure.addElement(reportCreateTimeElement);

        Table table = ObjectCardData.createTable(objectCardReportParams);

        TableElement tableElement = new TableElement(table);
        reportStructure.addElement(tableElement);

        // Image order follows the map's iteration order, which for the default HashMap is not
        // guaranteed to follow the integer keys; a null or empty map omits the whole section,
        // header included.
        Map<Integer, ObjectImageInfo> objectImageMap = objectCardReportParams.getObjectImageMap();
        if (objectImageMap != null && objectImageMap.size() > 0) {
            HeaderElement imagesHeaderElement = new HeaderElement("Изображения объекта");
            reportStructure.addElement(imagesHeaderElement);
            for (ObjectImageInfo info : objectImageMap.values()) {
                ImageElement imageElement = ObjectCardData.createImageElement(info);
                reportStructure.addElement(imageElement);
            }
        }

        // The plan section appears only when plan info is present, and always holds exactly one
        // image.
        if (objectCardReportParams.getObjectPlanInfo() != null) {
            HeaderElement imagesHeaderElement = new HeaderElement("План объекта");
            reportStructure.addElement(imagesHeaderElement);
            ObjectPlanInfo objectPlanInfo = objectCardReportParams.getObjectPlanInfo();
            ImageElement svgElement = ObjectCardData.createPlanElement(objectPlanInfo);
            reportStructure.addElement(svgElement);
        }

        return reportStructure;
    }


}
