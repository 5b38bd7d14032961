/*
 * Describes a nested, identifiable and comparable report template holding a JSON body, a version
 * number and a deleted flag. updateFromTemplate takes a template string and returns a
 * ReportTemplate.
 */
package smpo.common.interfaces;

import com.google.gson.JsonObject;

public interface ReportTemplate extends INested<ReportTemplate>, IIdentifiable<ReportTemplate>, Comparable<ReportTemplate> {
    
    public String getName();
    
    public JsonObject getTemplate();
    
    public int getVersion();
    
    public ReportTemplate setVersion(int version);
    
    public boolean isDeleted();
    
    public ReportTemplate setDeleted(boolean deleted);

    public boolean isNew();
    
    public ReportTemplate updateFromTemplate(String template);
}
