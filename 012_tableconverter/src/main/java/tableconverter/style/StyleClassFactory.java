/*
 * Builds each CSS rule of the report page as a StyleClass with fixed values. Only text alignment,
 * padding and nothing else are read from StyleParams, and several methods take StyleParams without
 * reading it. CreateStyle calls these methods in its own order and joins the results. The public
 * static strings are the selectors; most start with a dot and so match HTML class attributes, and
 * removeClassPoint turns such a selector into the bare class name.
 */
package tableconverter.style;

import branora.style.TextAlign;

/**
 * Фабрика для создания классов css
 */
public class StyleClassFactory {

    /**
     * A type selector with no dot, so it matches the body element itself.
     */
    public static String BODY_CLASS = "body";
    public static String TABLE_CLASS = ".tableReport";
    public static String WEB_REPORT_DIV_CLASS = ".web_report_div";
    public static String P_CLASS = ".pReport";
    public static String EMPTY_CELL_CLASS = ".empty_cell";
    public static String V_SPACE_CLASS = ".v_space";
    public static String H1_CLASS = ".h1Report";
    public static String TH_CLASS = ".thReport";
    public static String TD_CLASS = ".tdReport";
    /**
     * Computed once when the class is initialized, giving ".tableReport, .thReport, .tdReport";
     * reassigning TABLE_CLASS, TH_CLASS or TD_CLASS later does not update this or the row
     * selectors below.
     */
    public static String TABLE_TH_TD_CLASS = TABLE_CLASS + ", " + TH_CLASS + ", " + TD_CLASS;
    /**
     * A descendant selector matching table rows in even positions; nth-child counts from 1, so
     * these are the 2nd, 4th and later rows.
     */
    public static String TABLE_EVEN_CLASS = StyleClassFactory.TABLE_CLASS + " tr:nth-child(even)";
    public static String TABLE_ODD_CLASS = StyleClassFactory.TABLE_CLASS + " tr:nth-child(odd)";

    /**
     * Создать класс таблицы
     */
    public static StyleClass createTableStyleClass(StyleParams styleParams) {
        // A 90% width plus 5% margins on each side add up to the full containing width, which
        // centers the table.
        StyleClass tableStyleClass = new StyleClass(TABLE_CLASS);
        tableStyleClass.addProperty(new Property(StyleAttributes.WIDTH_KEY, "90%"));
        tableStyleClass.addProperty(new Property(StyleAttributes.MARGIN_LEFT_KEY, "5%"));
        tableStyleClass.addProperty(new Property(StyleAttributes.MARGIN_RIGHT_KEY, "5%"));
        return tableStyleClass;
    }

    /**
     * Создать класс body
     */
    public static StyleClass createBodyStyleClass(StyleParams styleParams) {
        // Has no properties, so it renders as an empty rule.
        StyleClass bodyStyleClass = new StyleClass(BODY_CLASS);
        return bodyStyleClass;
    }

    /**
     * Создать класс div тега
     */
    public static StyleClass createWebReportDivClass(StyleParams styleParams) {
        StyleClass webReportStyleClass = new StyleClass(WEB_REPORT_DIV_CLASS);
        webReportStyleClass.addProperty(new Property(StyleAttributes.POSITION_KEY, "absolute"));
        webReportStyleClass.addProperty(new Property(StyleAttributes.BACKGROUND_COLOR_KEY, "#FAFAFA"));
        // The TextAlign constant name lowercased becomes the CSS value; for example, Center gives
        // "center" and Left gives "left".
        webReportStyleClass.addProperty(new Property(StyleAttributes.TEXT_ALIGN_KEY, styleParams.getHeaderTextAlign().name().toLowerCase()));
        webReportStyleClass.addProperty(new Property(StyleAttributes.WIDTH_KEY, "100%"));
        // When printed, each such div is followed by a page break.
        webReportStyleClass.addProperty(new Property(StyleAttributes.PAGE_BREAK_AFTER_KEY, "always"));
        return webReportStyleClass;
    }

    /**
     * Создать класс пустой ячейки
     */
    public static StyleClass createEmptyCellClass(StyleParams styleParams) {
        StyleClass emptyCellStyleClass = new StyleClass(EMPTY_CELL_CLASS);
        // Empty cells are centred and bold regardless of StyleParams.
        emptyCellStyleClass.addProperty(new Property(StyleAttributes.TEXT_ALIGN_KEY, TextAlign.Center.name().toLowerCase()));
        emptyCellStyleClass.addProperty(new Property(StyleAttributes.FONT_WEIGHT_KEY, "bold"));
        return emptyCellStyleClass;
    }

    /**
     * Создать класс параграфа
     */
    public static StyleClass createParagraphStyleClass(StyleParams styleParams) {
        StyleClass pStyleClass = new StyleClass(P_CLASS);
        // Two-value padding means no top or bottom padding and 5% on the left and right, which
        // matches the 5% side margins of the table.
        pStyleClass.addProperty(new Property(StyleAttributes.PADDING_KEY, "0% 5%"));
        return pStyleClass;
    }

    /**
     * Создать класс вертикального промежутка
     */
    public static StyleClass createVSpaceStyleClass(StyleParams styleParams) {
        StyleClass vSpaceStyleClass = new StyleClass(V_SPACE_CLASS);
        // Leaves 1cm of space below the element.
        vSpaceStyleClass.addProperty(new Property(StyleAttributes.PADING_BOTTOM_KEY, "1cm"));
        vSpaceStyleClass.addProperty(new Property(StyleAttributes.TEXT_ALIGN_KEY, TextAlign.Center.name().toLowerCase()));
        return vSpaceStyleClass;
    }

    /**
     * Создать класс таблицы и ячеек td и th
     */
    public static StyleClass createTableThTdStyleClass(StyleParams styleParams) {
        StyleClass tableTdThStyleClass = new StyleClass(TABLE_TH_TD_CLASS);
        tableTdThStyleClass.addProperty(new Property(StyleAttributes.BORDER_KEY, "1px solid black"));
        // Collapsing merges the borders of adjacent cells into a single line, so neighbouring 1px
        // borders do not double up.
        tableTdThStyleClass.addProperty(new Property(StyleAttributes.BORDER_COLLAPSE_KEY, "collapse"));
        return tableTdThStyleClass;
    }

    /**
     * Создать класс заголовка h1
     */
    public static StyleClass createH1StyleClass(StyleParams styleParams) {
        StyleClass h1StyleClass = new StyleClass(H1_CLASS);
        h1StyleClass.addProperty(new Property(StyleAttributes.WIDTH_KEY, "100%"));
        h1StyleClass.addProperty(new Property(StyleAttributes.TEXT_ALIGN_KEY, styleParams.getHeaderTextAlign().name().toLowerCase()));
        return h1StyleClass;
    }

    /**
     * Создать класс ячеек заголовка таблицы th
     */
    public static StyleClass createThStyleClass(StyleParams styleParams) {
        StyleClass thStyleClass = new StyleClass(TH_CLASS);
        // Header cells get a grey background and the header alignment, the same alignment used by
        // the h1 and report div rules.
        thStyleClass.addProperty(new Property(StyleAttributes.BACKGROUND_COLOR_KEY, "#e0e0e0"));
        thStyleClass.addProperty(new Property(StyleAttributes.TEXT_ALIGN_KEY, styleParams.getHeaderTextAlign().name().toLowerCase()));
        return thStyleClass;
    }

    /**
     * Создать класс ячеек td
     */
    public static StyleClass createTdStyleClass(StyleParams styleParams) {
        StyleClass tdStyleClass = new StyleClass(TD_CLASS);
        // Body cells use the table alignment, left by default, while header cells use the header
        // alignment, center by default.
        tdStyleClass.addProperty(new Property(StyleAttributes.TEXT_ALIGN_KEY, styleParams.getTableTextAlign().name().toLowerCase()));
        tdStyleClass.addProperty(new Property(StyleAttributes.BORDER_KEY, "1px solid black"));
        // The integer padding gets a "px" suffix, so the default 5 becomes "5px" on all four
        // sides.
        tdStyleClass.addProperty(new Property(StyleAttributes.PADDING_KEY, styleParams.getPadding() + "px"));
        return tdStyleClass;
    }

    /**
     * Создать класс четной строки таблицы
     */
    public static StyleClass createTableEvenClass(StyleParams styleParams) {
        StyleClass tableEvenStyleClass = new StyleClass(TABLE_EVEN_CLASS);
        // Even rows are white.
        tableEvenStyleClass.addProperty(new Property(StyleAttributes.BACKGROUND_COLOR_KEY, "#fff"));
        return tableEvenStyleClass;
    }

    /**
     * Создать класс нечетной строки таблицы
     */
    public static StyleClass createTableOddStyleClass(StyleParams styleParams) {
        StyleClass tableOddStyleClass = new StyleClass(TABLE_ODD_CLASS);
        // Odd rows are light grey; since counting starts at 1, the first row of the table is grey.
        tableOddStyleClass.addProperty(new Property(StyleAttributes.BACKGROUND_COLOR_KEY, "#eee"));
        return tableOddStyleClass;
    }

    /**
     * При необходимости убрать точку в начале имени класса
     */
    public static String removeClassPoint(String className) {
        // Removes only a single leading dot, so ".pReport" gives "pReport" and "body" is returned
        // unchanged; a null argument throws NullPointerException.
        if (className.startsWith(".")) {
            return className.substring(1);
        } else {
            return className;
        }
    }
}
