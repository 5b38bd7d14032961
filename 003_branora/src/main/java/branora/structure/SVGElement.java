/*
 * Holds SVG markup and its description as a report element of type SVG; the two-argument
 * constructor uses index 0 until ReportStructure assigns one.
 */
package branora.structure;

public class SVGElement extends ReportElement {

    private String description;

    private String svgCode;

    public SVGElement(String svgCode, String description) {
        this(0, svgCode, description);
    }

    public SVGElement(int elementIndex, String svgCode, String description) {
        super(elementIndex, StructureElementType.SVG);
        this.description = description;
        this.svgCode = svgCode;
    }

    public String getDescription() {
        return description;
    }

    public String getSvgCode() {
        return svgCode;
    }

}
