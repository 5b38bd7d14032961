/*
 * Parses a dotted server version of up to four integer parts and orders versions part by part.
 * Parts that are absent stay -1, and a string with fewer than four parts counts as stable.
 */
package smpo.common.primitives;

import java.util.Arrays;
import java.util.Iterator;

public class ServerVersion implements Comparable<ServerVersion>{

    private Integer version = -1;
    private Integer subversion = -1;
    private Integer release = -1;
    private Integer revision = -1;
    private boolean stable = false; //Версия стабильна - пропускаем проверку #revision
    
    public ServerVersion(String fullVersion) {
        // A part that is not an integer makes parseInt throw NumberFormatException; "1.2" leaves
        // release and revision at -1.
        Iterator<String> splitted = Arrays.asList(fullVersion.split("\\.")).iterator();
        
        if(splitted.hasNext())
            version = Integer.parseInt(splitted.next());
        if(splitted.hasNext())
            subversion = Integer.parseInt(splitted.next());
        if(splitted.hasNext())
            release = Integer.parseInt(splitted.next());
        if(splitted.hasNext())
            revision = Integer.parseInt(splitted.next());
        else
            stable = true;
    }

    @Override
    public int compareTo(ServerVersion o) {
        int versionComparation = version.compareTo(o.version);
        if(versionComparation == 0) {
            int subversionComparation = subversion.compareTo(o.subversion);
            if(subversionComparation == 0) {
                int releaseComparation = release.compareTo(o.release);
                if(releaseComparation == 0) {
                    if(this.stable != o.stable)
                        return Boolean.compare(o.stable, this.stable);
                    return revision.compareTo(o.revision);
                }else return releaseComparation;
            }else return subversionComparation;
        }else return versionComparation;
    }
    
}
