/*
 * Builds one string from a list's elements, with the separator only between neighbours.
 */
package smpo.common.toolbox;

import java.util.List;

public class Joiner {
    private final String separator;

    public Joiner(String separator) {
        this.separator = separator;
    }

    public String join(List<?> list) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object o : list) {
            // ["a","b"] with "," gives "a,b"; an empty list gives "".
            if (!first) sb.append(separator);
            first = false;
            sb.append(o);
        }
        return sb.toString();
    }
}
