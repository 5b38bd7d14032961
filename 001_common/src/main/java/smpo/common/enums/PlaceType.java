/*
 * Maps each place kind to a Russian full name and a short abbreviation, with a reverse lookup from
 * the full name.
 */
package smpo.common.enums;

public enum PlaceType {

    UNKNOWN             ("", ""),
    FLAT                ("Квартира", "кв."),
    OFFICE              ("Офис", "оф."),
    ROOM                ("Помещение", "пом.");

    public static PlaceType getPlaceType(String placeType){
        for (PlaceType p : PlaceType.values()) {
            // Matching is exact and case-sensitive on the full name, and a null input never
            // matches.
            if(p.getName().equals(placeType)){
                return p;
            }
        }
        // Any name with no matching constant falls back to UNKNOWN rather than returning null.
        return UNKNOWN;
    }

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    private final String name;
    private final String abbreviation;

    PlaceType(String name, String abbreviation) {
        this.name = name;
        this.abbreviation = abbreviation;
    }

}
