/*
 * Tags each kind of report element so callers can branch on getElementType.
 */
package branora.structure;

public enum StructureElementType {
    Text, Header, SubHeader, Table, VerticalSpace, Image, SVG, Diagnostic
}
