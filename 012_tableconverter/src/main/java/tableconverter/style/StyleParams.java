/*
 * Style options read by StyleClassFactory: whether to add alternating row colours, the alignment
 * of body cells and of headers, and the cell padding in pixels. The defaults are colours on, Left
 * for cells, Center for headers and a padding of 5.
 */
package tableconverter.style;

import branora.style.TextAlign;

public class StyleParams {
    private boolean useDefaultTableColors = true;
    private TextAlign tableTextAlign = TextAlign.Left;
    private TextAlign headerTextAlign = TextAlign.Center;
    private int padding = 5;

    public StyleParams() {
    }

    /**
     * Leaves padding at 5, since no member sets padding to any other value.
     */
    public StyleParams(boolean useDefaultTableColors, TextAlign tableTextAlign, TextAlign headerTextAlign) {
        this.useDefaultTableColors = useDefaultTableColors;
        this.tableTextAlign = tableTextAlign;
        this.headerTextAlign = headerTextAlign;
    }

    public boolean isUseDefaultTableColors() {
        return useDefaultTableColors;
    }

    public TextAlign getTableTextAlign() {
        return tableTextAlign;
    }

    public TextAlign getHeaderTextAlign() {
        return headerTextAlign;
    }

    public int getPadding() {
        return padding;
    }

    /**
     * Returns a new instance on each call, so callers never share one.
     */
    public static StyleParams getDefault(){
        return new StyleParams();
    }
}
