/*
 * Turns the envelopes in ObjectEventsReportParams into a Table with one header cell per selected
 * field and one row per envelope, cells in field order. createTable walks the envelopes,
 * getAllElementsValue builds one row, and getElementValue fills one cell and applies the
 * envelope's colours when ColorParams asks for them.
 */
package branora.object_events_report;

import java.util.ArrayList;
import java.util.Arrays;

import smpo.common.interfaces.IEnvelope;
import smpo.common.prototypes.EventCategoryPrototype;

import branora.Table;
import branora.TableCell;
import branora.util.DateTimeFormatUtil;
import branora.util.StringValueGenerator;

public class ObjectEventsData {
    private static final String EMPTY_TABLE_VALUE = "События отсутствуют";

    public static Table createTable(ObjectEventsReportParams objectEventsReportParams) {
        String[] header = Arrays.stream(objectEventsReportParams.getFields())
                .map(EnvelopeFields::getHeaderValue)
                .toArray(String[]::new);
        ArrayList<TableCell[]> data = new ArrayList<>();
        // A one-element array because the lambda below cannot change a local int; rows are
        // numbered from 1 in envelope order, so three envelopes get NN values 1, 2 and 3.
        final int[] number = {1};
        Arrays.stream(objectEventsReportParams.getEnvelopes()).forEach(
                envelope -> data.add(getAllElementsValue(objectEventsReportParams.getFields(),
                        envelope,
                        objectEventsReportParams.getEnvelopeTypes(),
                        objectEventsReportParams.getColorParams(),
                        number[0]++))
        );
        TableCell[][] tableCells = data.toArray(new TableCell[0][]);
        // With no envelopes the row array is empty, and EMPTY_TABLE_VALUE is passed to Table
        // alongside it.
        return new Table(header, tableCells, EMPTY_TABLE_VALUE);
    }

    private static TableCell[] getAllElementsValue(EnvelopeFields[] fields, IEnvelope envelope, EventCategoryPrototype[] envelopeTypes, ColorParams colorParams, int number) {
        return Arrays.stream(fields)
                .map(it -> getElementValue(it, envelope, envelopeTypes, colorParams, number))
                .toArray(TableCell[]::new);
    }

    private static TableCell getElementValue(EnvelopeFields field, IEnvelope envelope, EventCategoryPrototype[] envelopeTypes, ColorParams colorParams, int number) {
        String text = "";
        // Any exception while reading a value is swallowed and the cell keeps empty text, so one
        // bad envelope leaves a blank cell instead of aborting the whole table.
        try {
            switch (field) {
                case NN: {
                    text = String.valueOf(number);
                    break;
                }
                case DATE: {
                    text = DateTimeFormatUtil.dateFirstFormat(envelope.getReceiveTime());
                    break;
                }
                case SOURCE_UIN: {
                    text = envelope.getKey();
                    break;
                }
                case DESCRIPTION: {
                    text = envelope.getFormattedMessage();
                    break;
                }
                case TYPE: {
                    text = StringValueGenerator.getEnvelopeTypeIfExist(envelope, envelopeTypes);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        }
        TableCell tableCell = new TableCell(text);
        // Colouring sits outside the try, so it is applied even to a cell whose text failed;
        // colorParams is dereferenced here without a null test.
        if (colorParams.isColorTable()) {
            tableCell.setColor(envelope.getBgColor());
            tableCell.setTextColor(envelope.getColor());
        }
        return tableCell;
    }
}
