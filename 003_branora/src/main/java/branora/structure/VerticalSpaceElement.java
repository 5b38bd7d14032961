/*
 * Marks a blank gap in the report, carrying nothing beyond its type and index.
 */
package branora.structure;

public class VerticalSpaceElement extends ReportElement {

    public VerticalSpaceElement() {
        super(0, StructureElementType.VerticalSpace);
    }
}
