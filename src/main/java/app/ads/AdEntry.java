package app.ads;

/**
 * One configured ad network: its name, display name, enabled flag and priority.
 */
public class AdEntry {

    public String name;
    public String displayName;
    public boolean enabled = false;
    public int priority;
    
    @Override
    public String toString() {
        // Falls back to the network name when no display name is set.
        return displayName == null ? name : displayName;
    }
    
}
