/*
 * Sorts guard objects by state rank, breaking ties with each object's number string.
 */
package branora.util;

import smpo.common.interfaces.IGuardObject;

public class MosaicObjectComporator extends BasicStateComparator<IGuardObject> {

    @Override
    public String getNumber(IGuardObject guardObject) {
        return guardObject.getNumber();
    }
}
