/*
 * Base for every report part: a position index that orders elements and a type tag that tells
 * readers which subclass to expect; setIndex lets the index be replaced later.
 */
package branora.structure;

public class ReportElement {
    private Integer index = 0;

    private StructureElementType elementType;

    public ReportElement(int index, StructureElementType elementType) {
        this.index = index;
        this.elementType = elementType;
    }

    public Integer getIndex() {
        return index;
    }

    public StructureElementType getElementType() {
        return elementType;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
