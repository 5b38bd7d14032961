/*
 * Collects the values read for one key of one device while parsing, and records the creation time
 * when it is built. setEnabled and setSections each also set a flag saying that value was read.
 * isDone reports completion only after both of those and setWasEndConfigKey(true). hasSameData
 * then lets a caller compare the gathered key number, device, sections and KTS flag against an
 * existing IPassKey.
 */
package smpo.server.toolbox.kts;

import java.util.ArrayList;
import java.util.List;

import smpo.common.interfaces.IPassKey;

public class KtsParseBox {
    private final Long deviceID;
    private final String keyNumber;
    private final Long creationTime;

    /**
     * The read flags are kept apart from the values because enabled and sections start with
     * defaults (false and an empty list) that cannot show whether a value actually arrived.
     */
    private boolean hasKts;
    private boolean wasEndConfigKey;
    private boolean enabled;
    private List<Integer> sections;
    private boolean enabledKeyRead;
    private boolean sectionsRead;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        enabledKeyRead = true;
    }

    public void setSections(List<Integer> sections) {
        this.sections = sections;
        sectionsRead = true;
    }

    /**
     * The three steps may happen in any order. For example, if sections and the end marker are set
     * but setEnabled is never called, this returns false.
     */
    public boolean isDone() {
        return wasEndConfigKey && enabledKeyRead && sectionsRead;
    }

    /**
     * Sections match when the sizes are equal and the other key contains every section here, so
     * order is ignored: [2,1] matches [1,2].
     */
    public boolean hasSameData(IPassKey otherPassKey) {
        return otherPassKey.getKey().equals(this.keyNumber)
                && otherPassKey.getDeviceID() == this.deviceID
                && otherPassKey.getSections().size() == this.sections.size()
                && otherPassKey.getSections().containsAll(this.sections)
                && otherPassKey.isKts() == this.hasKts;
    }
    public Long getDeviceID() {
        return deviceID;
    }

    public String getKeyNumber() {
        return keyNumber;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public boolean isHasKts() {
        return hasKts;
    }

    public boolean isWasEndConfigKey() {
        return wasEndConfigKey;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<Integer> getSections() {
        return sections;
    }

    public boolean isEnabledKeyRead() {
        return enabledKeyRead;
    }

    public boolean isSectionsRead() {
        return sectionsRead;
    }

    /**
     * Starts with an empty list so that hasSameData can compare sizes before setSections is
     * called.
     */
    public KtsParseBox(Long deviceID, String keyNumber) {
        creationTime = System.currentTimeMillis();
        hasKts = false;
        wasEndConfigKey = false;
        enabled = false;
        sections = new ArrayList<>();
        enabledKeyRead = false;
        sectionsRead = false;
        this.deviceID = deviceID;
        this.keyNumber = keyNumber;
    }

    /**
     * Returns this so that setHasKts and setWasEndConfigKey can be chained.
     */
    public KtsParseBox setHasKts(boolean hasKts) {
        this.hasKts = hasKts;
        return this;
    }

    public KtsParseBox setWasEndConfigKey(boolean wasEndConfigKey) {
        this.wasEndConfigKey = wasEndConfigKey;
        return this;
    }
}
