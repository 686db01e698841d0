/*
 * Full-screen main menu listing game actions and settings, scrolled with 2/8 or up/down and chosen
 * with 5/fire. Each item carries an event code. Choosing an item passes its code and the item
 * itself to `epos.menuEvent`, except the high-score code, which the menu handles by switching to a
 * score table until the next key. Setting items get their labels from the `change`/`toggle`
 * methods, which read the current values from `epos.options`. A timer repaints every 100 ms, so
 * the key handlers change state without calling `repaint`; the timer is cancelled when `menuEvent`
 * returns true.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OptionsMenu extends Canvas {
    /**
     * This event code is handled inside the menu and never reaches `epos.menuEvent`.
     */
    private static final byte HIGH_SCORES=2;
    private static final String[] MODES={"Dễ","Vừa","Khó"};
    private final Epos epos;
    private final Timer timer=new Timer();
    private final Font font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    final Vector items=new Vector();
    private int width=0;
    private int height=0;
    int selected=0;
    private int first=0;
    private boolean showScores=false;
    
    public OptionsMenu(Epos epos) {
        this.epos=epos;
        setFullScreenMode(true);
        try {
            Thread.sleep(20L);
        }
        catch (InterruptedException err) {
        }
        width=getWidth();
        height=getHeight();
        add("Trò chơi mới",1).value=1;
        add("Chơi tiếp (màn "+epos.options.levelReached+")",10);
        add("Luyện tập",4);
        add("Tạo trò chơi",12);
        add("Tham gia trò chơi",13);
        add("Hướng dẫn",11);
        add("Điểm cao",HIGH_SCORES);
        // Setting items are created with empty labels and filled in at once by the matching label
        // method.
        changeMode(add("",5));
        changePlayers(add("",14));
        changeSpeed(add("",15));
        toggleSound(add("",6));
        toggleVibrate(add("",8));
        toggleHints(add("",9));
        toggleMusic(add("",7));
        add("Thoát",3);
        // The first repaint runs immediately, then one every 100 ms.
        timer.schedule(new MenuRepaintTask(this),0L,100L);
    }
    
    private MenuItem add(String label,int event) {
        MenuItem item=new MenuItem(label,(byte)event);
        items.addElement(item);
        return item;
    }
    
    public final void paint(Graphics graphics) {
        int lineHeight=font.getHeight();
        graphics.setFont(font);
        graphics.setColor(0x000000);
        graphics.fillRect(0,0,width,height);
        String title=showScores?"Điểm cao":"Epos";
        graphics.setColor(0xFF8000);
        graphics.drawString(title,(width-font.stringWidth(title))>>1,0,0);
        if (showScores) {
            graphics.setColor(0xFFFFFF);
            // Draws exactly ten rows, so `highScores` and `highScoreNames` must hold at least ten
            // entries.
            for (int i=0;i<10;i++) {
                String score=Integer.toString(epos.options.highScores[i]);
                graphics.drawString((i+1)+". "+epos.options.highScoreNames[i],4,(i+1)*lineHeight,0);
                graphics.drawString(score,width-4-font.stringWidth(score),(i+1)*lineHeight,0);
            }
            return;
        }
        // Counts the rows that fit below the title; for example, a height of 320 with a line
        // height of 16 gives 19 rows.
        int rows=height/lineHeight-1;
        if (selected<first) first=selected;
        // Scrolls so the selected item stays visible; for example, with 10 rows, `selected` 12 and
        // `first` 0, `first` becomes 3 and items 3 to 12 are drawn.
        if (selected>=first+rows) first=selected-rows+1;
        for (int i=first;i<items.size()&&i<first+rows;i++) {
            MenuItem item=(MenuItem)items.elementAt(i);
            graphics.setColor(i==selected?0xFF8000:0xFFFFFF);
            graphics.drawString(item.label,(width-font.stringWidth(item.label))>>1,(i-first+1)*lineHeight,0);
        }
    }
    
    public final void sizeChanged(int w,int h) {
        width=w;
        height=h;
    }
    
    public final void keyPressed(int key) {
        int action=getGameAction(key);
        // While scores are shown, any key just returns to the list.
        if (showScores) {
            showScores=false;
        }
        else if (key==KEY_NUM2||action==UP) {
            // Adding `size - 1` instead of subtracting 1 keeps the modulo non-negative; with 15
            // items, `selected` 0 becomes 14.
            selected=(selected+items.size()-1)%items.size();
        }
        else if (key==KEY_NUM8||action==DOWN) {
            selected=(selected+1)%items.size();
        }
        else if (key==KEY_NUM5||action==FIRE) {
            MenuItem item=(MenuItem)items.elementAt(selected);
            if (item.event==HIGH_SCORES) showScores=true;
            else if (epos.menuEvent(item.event,item)) timer.cancel();
        }
    }
    
    public final void changeMode(MenuItem item) {
        // The mode indexes `MODES`, so it must lie between 0 and 2.
        item.label="Độ khó: "+MODES[epos.options.mode];
    }
    
    public final void changePlayers(MenuItem item) {
        item.label="Người chơi: "+epos.options.playerCount;
    }
    
    public final void changeSpeed(MenuItem item) {
        item.label="Tốc độ: "+epos.options.speedSetting;
    }
    
    public final void toggleSound(MenuItem item) {
        item.label="Âm thanh: "+onOff(epos.options.soundOn);
    }
    
    public final void toggleVibrate(MenuItem item) {
        item.label="Rung: "+onOff(epos.options.vibrateOn);
    }
    
    public final void toggleHints(MenuItem item) {
        item.label="Gợi ý: "+onOff(epos.options.hintsOn);
    }
    
    public final void toggleMusic(MenuItem item) {
        item.label="Cốt truyện: "+onOff(epos.options.storyOn);
    }
    
    private static String onOff(boolean on) {
        return on?"Bật":"Tắt";
    }
    
}
