/*
 * Holds a text string and its alignment as a Text report element; alignment is the only state
 * besides the index that can change after construction.
 */
package branora.structure;

import branora.style.TextAlign;

public class TextElement extends ReportElement {

    private String title;
    private TextAlign textAlign;

    /**
     * Defaults the alignment to Center when none is given.
     */
    public TextElement(String title) {
        this(title, TextAlign.Center);
    }

    public TextElement(String title, TextAlign textAlign) {
        this(0, title, textAlign);
    }

    /**
     * Private, so every TextElement starts at index 0.
     */
    private TextElement(int index, String title, TextAlign textAlign) {
        super(index, StructureElementType.Text);
        this.title = title;
        this.textAlign = textAlign;
    }

    public String getTitle() {
        return title;
    }

    public TextAlign getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(TextAlign textAlign) {
        this.textAlign = textAlign;
    }
}
