/**
 * Holds a menu label, a fixed event byte and a settable int value.
 */
public final class MenuItem {
    public String label;
    public final byte event;
    public int value=0;
    
    public MenuItem(String label,byte event) {
        this.label=label;
        this.event=event;
    }
    
}
