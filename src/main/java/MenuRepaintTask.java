/*
 * Timer task that repaints the options menu; `OptionsMenu` runs it every 100 ms until its timer is
 * cancelled.
 */
import java.util.TimerTask;

public final class MenuRepaintTask extends TimerTask {
    private final OptionsMenu menu;
    
    public MenuRepaintTask(OptionsMenu menu) {
        this.menu=menu;
    }
    
    public final void run() {
        menu.repaint();
    }
    
}
