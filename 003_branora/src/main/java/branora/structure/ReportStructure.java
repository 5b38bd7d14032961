/*
 * Collects report elements under a title, keyed by their index, and hands them back in ascending
 * index order.
 */
package branora.structure;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class ReportStructure {

    private String title = "";
    private HashMap<Integer, ReportElement> structureList = new HashMap<>();

    public List<ReportElement> getStructure() {
        return structureList.values().stream().sorted(Comparator.comparing(ReportElement::getIndex)).collect(Collectors.toList());
    }

    /**
     * Returns the largest index in use, or 0 when nothing has been added, so the first element
     * added gets 1.
     */
    Integer getLastElementIndex() {
        return structureList.values().stream().map(ReportElement::getIndex).sorted(Comparator.reverseOrder()).findFirst().orElse(0);
    }

    /**
     * Overwrites the element's own index, so any index given to its constructor is discarded; e.g.
     * after indices 1 and 2, the next element becomes 3.
     */
    public void addElement(ReportElement reportElement) {
        reportElement.setIndex(getLastElementIndex() + 1);
        structureList.put(reportElement.getIndex(), reportElement);
    }

    public ReportStructure(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
