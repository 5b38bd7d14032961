/*
 * Pairs a plan's byte buffer with its caption; the report builder passes the buffer's backing
 * array on as a png image.
 */
package branora.reports.object_card_report;

import java.nio.ByteBuffer;

public class ObjectPlanInfo {
    private ByteBuffer data;
    private String description;

    public ObjectPlanInfo(ByteBuffer svgData, String description) {
        this.data = svgData;
        this.description = description;
    }

    public ByteBuffer getSvgData() {
        return data;
    }

    public String getDescription() {
        return description;
    }


}
