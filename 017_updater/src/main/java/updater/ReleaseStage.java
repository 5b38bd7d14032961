/*
 * Lists the release stages a version may belong to, sent by enum name; RELEASE is the default.
 */
package updater;

import java.util.stream.Stream;

public enum  ReleaseStage {
    RELEASE,
    BETA,
    DEV;

    private final boolean isAvailable;

    protected boolean isIsAvailable() {
        return isAvailable;
    }

    ReleaseStage(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    /**
     * Every constant uses this constructor, so all three are available and getAllAvailableValues
     * returns RELEASE, BETA and DEV in declaration order.
     */
    ReleaseStage()
    {
        this(true);
    }


    public static ReleaseStage getDefault(){
        return RELEASE;
    }

    public static ReleaseStage[] getAllAvailableValues()
    {
        return Stream.of(ReleaseStage.values())
                .filter(ReleaseStage::isIsAvailable)
                .toArray(ReleaseStage[]::new);
    }
}
