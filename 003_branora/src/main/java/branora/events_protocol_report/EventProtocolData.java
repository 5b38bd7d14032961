/*
 * Converts event protocol parameters into a Table: the chosen fields give the header, and each
 * envelope becomes one row with one cell per field, in the fields array's order so cells line up
 * with headers. createTable walks the envelopes in array order, so any sorting must be applied to
 * the params before it is called. Cell text comes from the envelope, its guard object looked up by
 * object id, and the envelope type list; colors are copied from the envelope only when color
 * tables are enabled.
 */
package branora.events_protocol_report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import smpo.common.interfaces.IEnvelope;
import smpo.common.interfaces.IGuardObject;
import smpo.common.prototypes.EventCategoryPrototype;

import branora.Table;
import branora.TableCell;
import branora.object_events_report.ColorParams;
import branora.util.DateTimeFormatUtil;
import branora.util.StringValueGenerator;

public class EventProtocolData {
    /**
     * Passed as the table's empty text; it matters when the envelope array is empty, because Table
     * then marks itself empty.
     */
    private static final String EMPTY_TABLE_VALUE = "События отсутствуют";

    public static Table createTable(EventProtocolDataReportParams eventProtocolDataReportParams) {
        String[] header = Arrays.stream(eventProtocolDataReportParams.getFields()).map(it -> it.getHeaderValue()).toArray(String[]::new);
        ArrayList<TableCell[]> data = new ArrayList<>();
        // A one-element array serves as a mutable counter the lambda can update; rows are numbered
        // from 1 in envelope order, so three envelopes give 1, 2, 3.
        int[] number = new int[]{1};
        Arrays.stream(eventProtocolDataReportParams.getEnvelopes()).forEach(it -> {
            data.add(getAllElementsValue(eventProtocolDataReportParams.getFields(),
                    it, eventProtocolDataReportParams.getGuardObjects(),
                    eventProtocolDataReportParams.getEnvelopeTypes(),
                    eventProtocolDataReportParams.getColorParams(),
                    number[0]++));
        });
        TableCell[][] tableCells = data.toArray(new TableCell[0][]);
        return new Table(header, tableCells, EMPTY_TABLE_VALUE);
    }

    private static TableCell[] getAllElementsValue(EventProtocolFields[] fields, IEnvelope envelope,
                                                   Map<Long, IGuardObject> guardObjectMap,
                                                   EventCategoryPrototype[] envelopeTypes,
                                                   ColorParams colorParams,
                                                   int number) {
        return Arrays.stream(fields).map(it -> getElementValue(it,
                envelope, guardObjectMap, envelopeTypes, colorParams, number)).toArray(TableCell[]::new);
    }

    private static TableCell getElementValue(EventProtocolFields field, IEnvelope envelope,
                                             Map<Long, IGuardObject> guardObjectMap,
                                             EventCategoryPrototype[] envelopeTypes,
                                             ColorParams colorParams,
                                             int number) {
        String text = "";
        IGuardObject guardObject = null;
        // An envelope whose object id is not in the map leaves guardObject null, and that null is
        // passed on to the SOURCE_UIN and ADDRESS helpers.
        if (guardObjectMap.containsKey(envelope.getObjectID())) {
            guardObject = guardObjectMap.get(envelope.getObjectID());
        }

        // Any exception while building the text is swallowed and the cell keeps the empty string,
        // so one failing field blanks only its own cell; the color code below sits outside the
        // try.
        try {
            switch (field) {
                case NN:
                    text = String.valueOf(number);
                    break;
                case DATE:
                    text = DateTimeFormatUtil.dateFirstFormat(envelope.getReceiveTime());
                    break;
                case SOURCE_UIN:
                    text = StringValueGenerator.getEnvelopeUINWithObjectName(envelope, guardObject);
                    break;
                case ADDRESS:
                    text = StringValueGenerator.getObjectAddress(guardObject);
                    break;
                case DESCRIPTION:
                    text = envelope.getFormattedMessage();
                    break;
                case TYPE:
                    text = StringValueGenerator.getEnvelopeTypeIfExist(envelope, envelopeTypes);
                    break;
            }
        } catch (Exception ignored) {

        }
        TableCell tableCell = new TableCell(text);
        if (colorParams.isColorTable()) {
            tableCell.setColor(envelope.getBgColor());
            tableCell.setTextColor(envelope.getColor());
        }
        return tableCell;
    }
}
