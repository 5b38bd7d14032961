/*
 * Holds a sub-header title as a SubHeader report element; both constructors start it at index 0
 * for ReportStructure to replace.
 */
package branora.structure;

public class SubHeaderElement extends ReportElement {

    private String title;

    public SubHeaderElement(String title) {
        this(0, title);
    }

    public SubHeaderElement(int index, String title) {
        super(0, StructureElementType.SubHeader);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
