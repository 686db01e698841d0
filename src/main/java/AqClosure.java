import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class AqClosure extends TimerTask {
    private final OptionsMenu menu;
    
    public AqClosure(OptionsMenu menu) {
        this.menu=menu;
    }
    
    public final void run() {
        ((Canvas)menu).repaint();
    }
    
}
