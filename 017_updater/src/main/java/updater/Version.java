/*
 * Holds a version text and its numeric parts, ordered part by part from the left by compareTo. The
 * text is kept verbatim for display and messages, while only the parts drive ordering. The release
 * stage travels alongside but plays no part in comparison.
 */
package updater;

public class Version implements Comparable<Version> {
    private int[] version_parts;
    private final String version_text;
    private ReleaseStage releaseStage = ReleaseStage.getDefault();

    public String get_version_text() {
        return version_text;
    }

    public Version(String version_text)
    {
        this.version_parts = get_version_value(version_text);
        this.version_text = version_text;
    }

    /**
     * Splits on dots and parses each piece, turning any non-number piece into 0: "2.x.5" gives
     * [2,0,5] and "" gives [0]. A text made only of dots gives no parts, because split drops
     * trailing empty strings.
     */
    public static int[] get_version_value(String full_version)
    {
        String[] versions_text = full_version.split("[.]");

        int[] version = new int[versions_text.length];

        for (int i = 0; i < versions_text.length; i++)
        {
            try
            {
                version[i] = Integer.parseInt(versions_text[i]);
            }
            catch(Exception e)
            {
                version[i] = 0;
            }
        }

        return version;
    }

    public ReleaseStage getReleaseStage() {
        return releaseStage;
    }

    public void setReleaseStage(ReleaseStage releaseStage) {
        this.releaseStage = releaseStage;
    }

    @Override
    public int compareTo(Version other) {
       int this_size = this.version_parts.length;
       int other_size = other.version_parts.length;

       // A version with no parts sorts before every version that has parts.
       if(this_size == 0 && other_size == 0) return 0;

       if(this_size == 0) return -1;

       if(other_size == 0) return 1;

       int min_size = Math.min(this_size, other_size);

       for(int i = 0; i < min_size; i++)
       {
           int this_version_part = this.version_parts[i];
           int other_version_part = other.version_parts[i];

           // Parts compare as numbers, not text, so 1.10 is above 1.9.
           if(this_version_part > other_version_part) return 1;

           if(other_version_part > this_version_part) return -1;
       }

       // When the shared prefix is equal, the longer version is greater: 1.2 against 1.2.0 gives 2
       // - 3 = -1. The result can be any size, not only plus or minus one.
       if(this_size != other_size) return this_size - other_size;

       return 0;
    }

    @Override
    public String toString() {
        return version_text;
    }
}
