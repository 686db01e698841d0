import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash sequence. Phase 0 shows the eye logo on a light background, phase 1 shows the second logo
 * on black, and phase 2 shows the name and opens the main menu. Phases 0 and 1 each last 30
 * paints, about 200 ms apart.
 */
public final class SplashCanvas extends Canvas {
    private Timer timer=new Timer();
    private TimerTask repaintTask=null;
    private Epos game;

    private int width=0;
    private int height=0;
    private int phase=0;

    private long lastFrameTime=0L;
    
    private Image eyeLogo=null;
    private Image eposLogo=null;
    
    private final Font titleFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    private final int textWidth;
    private final int textHeight;

    private int frameCounter=30;
    
    public SplashCanvas(Epos game) {
        this.game=game;
        setFullScreenMode(true);
        // Gives the full-screen switch time to take effect before the size is read.
        try {
            Thread.sleep(20L);
        }
        catch (InterruptedException err) {
        }
        width=getWidth();
        height=getHeight();
        try {
            eyeLogo=Image.createImage("/images/eyelogo.png");
            eposLogo=Image.createImage("/images/eposlogo.png");
        }
        catch (Exception err) {
            err.printStackTrace();
        }
        textWidth=titleFont.stringWidth("www.studio.example");
        textHeight=titleFont.getHeight();
    }
    
    public final void paint(Graphics graphics) {
        // Drops any pending repaint so a paint from another cause cannot start a second timer
        // chain.
        if (repaintTask!=null) {
            repaintTask.cancel();
            repaintTask=null;
        }
        boolean post=false;
        graphics.setFont(titleFont);
        // Black is set before branching; phases 1 and 2 fill the screen with it.
        graphics.setColor(0x000000);
        if (phase==0) {
            advanceFrame();
            graphics.setColor(0xFFE0B5);
            graphics.fillRect(0,0,width,height);
            graphics.drawImage(eyeLogo,(width-eyeLogo.getWidth())>>1,(height-eyeLogo.getHeight())>>1,0);
            graphics.setColor(0xBA7618);
            graphics.drawString("www.studio.example",(width-textWidth)>>1,height-textHeight,0);
            post=true;
        }
        else if (phase==1) {
            advanceFrame();
            graphics.fillRect(0,0,width,height);
            graphics.drawImage(eposLogo,(width-eposLogo.getWidth())>>1,(height-eposLogo.getHeight())>>1,0);
            post=true;
        }
        else {
            // No repaint is posted in this phase, so the sequence stops here.
            graphics.fillRect(0,0,width,height);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("Lê Văn An",(width-titleFont.stringWidth("Lê Văn An"))>>1,height>>1,0);
            game.gotoMainMenu();
        }
        if (post) {
            long currentTime=System.currentTimeMillis();
            repaintTask=new TimerTask() {
                public final void run() {
                    repaint();
                }
            };
            // Aims for 200 ms between frames. For example, 60 ms since the last frame gives 140
            // ms, with a minimum of 1 ms. The first frame, with lastFrameTime 0, fires after 1 ms.
            timer.schedule(repaintTask,Math.max(1L,200L-currentTime+lastFrameTime));
            lastFrameTime=currentTime;
        }
    }

    public final void sizeChanged(int w,int h) {
        width=w;
        height=h;
    }
    
    private void advanceFrame() {
        frameCounter--;
        if (frameCounter<=0) {
            phase++;
            frameCounter=30;
        }
    }
    
    /**
     * Any key skips to the next phase and restarts its count. The change shows on the next
     * scheduled paint.
     */
    public final void keyPressed(int currentKey) {
        phase++;
        frameCounter=30;
    }
    
}
