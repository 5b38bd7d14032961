/*
 * Holds a header title as a report element of type Header; both constructors start it at index 0,
 * and ReportStructure.addElement later assigns its position.
 */
package branora.structure;

public class HeaderElement extends ReportElement {

    private String title;

    public HeaderElement(String title) {
        this(0, title);
    }

    public HeaderElement(int index, String title) {
        super(0, StructureElementType.Header);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
