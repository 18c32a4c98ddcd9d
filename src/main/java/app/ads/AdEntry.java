package app.ads;

/**
 * One configured ad unit with its display name, enabled flag and priority.
 */
public class AdEntry {

    public String adUnitId;
    public String displayName;
    public boolean enabled = false;
    public int priority;
    
    @Override
    public String toString() {
        // Falls back to the unit id when no display name is set.
        return displayName == null ? adUnitId : displayName;
    }
    
}
