/*
 * Horizontal alignment choices, used for TextElement alignment.
 */
package branora.style;

public enum TextAlign {
    Left, Center, Right
}
