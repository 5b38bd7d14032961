/*
 * Names of the CSS properties used when building style rules. StyleClassFactory passes them as
 * Property names, and because StyleClass keys its properties by name, each constant can appear at
 * most once per rule.
 */
package tableconverter.style;

/**
 * Атрибуты css
 */
public class StyleAttributes {
    public static final String WIDTH_KEY = "width";
    public static final String MARGIN_LEFT_KEY = "margin-left";
    public static final String MARGIN_RIGHT_KEY = "margin-right";
    public static final String PADING_BOTTOM_KEY = "padding-bottom";
    public static final String BORDER_KEY = "border";
    public static final String POSITION_KEY = "position";
    public static final String BACKGROUND_COLOR_KEY = "background-color";
    public static final String TEXT_ALIGN_KEY = "text-align";
    public static final String FONT_WEIGHT_KEY = "font-weight";
    public static final String PADDING_KEY = "padding";
    public static final String PAGE_BREAK_AFTER_KEY = "page-break-after";
    public static final String BORDER_COLLAPSE_KEY = "border-collapse";
}
