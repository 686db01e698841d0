/*
 * Plays one single-player maze level. It builds a random maze from a `Random` seeded with the
 * level number, scatters keys, bonuses and enemies, and starts a timer that moves enemies and
 * drains life. The whole layout is drawn from the seeded `Random` in a fixed order before the
 * timer starts, so the same level number gives the same maze and placement. Player keys move the
 * prince, pick up items, fight adjacent enemies, or toggle the map and status views. Reaching the
 * open gate, running out of lives, or a command ends the game through `end`, which reports an
 * outcome code to `epos.gameOver` once. `tick`, the state changes in `keyPressed`, and `end` all
 * synchronize on the screen, so the timer thread and the key thread do not interleave them.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PlayScreen extends Canvas implements CommandListener {
    static final byte FLOOR=0;
    static final byte WALL=1;
    static final byte KEY=2;
    static final byte BONUS=3;
    static final byte GATE=4;
    /**
     * Indexed by tile value, from `FLOOR` to `GATE`.
     */
    private static final int[] COLORS={0x000000,0x806040,0xFFD700,0x00C000,0x0040FF};
    /**
     * Direction d is 0 up, 1 right, 2 down, 3 left, with y growing downward.
     */
    private static final int[] DX={0,1,0,-1};
    private static final int[] DY={-1,0,1,0};
    /**
     * Life is refilled to this value each time an extra life is used.
     */
    private static final int LIFE=25;
    
    /**
     * Per-level copy of the counters shown on the status page: score, life (`limit`), enemies
     * defeated (`count`), bonuses taken (`bonus`), and extra lives (`extra`).
     */
    public static final class Stats {
        public int score;
        public int limit;
        public int count;
        public int bonus;
        public int extra;
    }
    
    public final Stats stats=new Stats();
    protected final Epos epos;
    private final Timer timer=new Timer();
    private final Random random;
    private final Command menuCommand=new Command("Menu",Command.BACK,1);
    private final Command exitCommand=new Command("Thoát",Command.EXIT,2);
    private final Font font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    private int width=0;
    private int height=0;
    
    /**
     * Indexed `[x][y]`; `size` is odd, rooms sit at odd coordinates, and the border tiles stay
     * `WALL`.
     */
    byte[][] maze;
    int size;
    /**
     * The prince starts in the first room, at (1,1).
     */
    int px=1;
    int py=1;
    int[] enemyX;
    int[] enemyY;
    /**
     * Number of live enemies; only slots 0 to `enemies - 1` of the position arrays are in use.
     */
    int enemies;
    int keys;
    int keysFound=0;
    boolean gateOpen=false;
    protected boolean over=false;
    protected boolean showMap=false;
    protected boolean showStatus=false;
    private int originX;
    private int originY;
    private int tile;
    
    public PlayScreen(int level,Epos epos) {
        this.epos=epos;
        // Seeded with the level as passed, before `abs`, so the same number always yields the same
        // layout.
        random=new Random(level);
        addCommand(menuCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        try {
            Thread.sleep(20L);
        }
        catch (InterruptedException err) {
        }
        width=getWidth();
        height=getHeight();
        stats.score=epos.options.score;
        stats.limit=epos.options.limit;
        stats.count=epos.options.count;
        stats.bonus=epos.options.bonus;
        stats.extra=epos.options.extra;
        level=Math.abs(level);
        // For example, level 6 gives 10 rooms per side and a 21×21 grid.
        buildMaze(8+level/3);
        keys=3+level/2;
        // Places `keys + 4 + level/2` items, the first `keys` of them as keys; level 6 gives 6
        // keys and 7 bonuses. Since `free` only returns `FLOOR`, items never share a tile.
        for (int i=0;i<keys+4+level/2;i++) {
            int at=free();
            maze[at%size][at/size]=(i<keys)?KEY:BONUS;
        }
        // For example, level 6 in mode 1 gives 2 + 3 + 2 = 7 enemies.
        enemyX=new int[2+level/2+2*epos.options.mode];
        enemyY=new int[enemyX.length];
        // `enemies` grows as each enemy is placed, so `free` avoids tiles already taken by earlier
        // enemies.
        while (enemies<enemyX.length) {
            int at=free();
            enemyX[enemies]=at%size;
            enemyY[enemies++]=at/size;
        }
        // The tick period shrinks as speed rises; speed 2 gives 800 - 300 = 500 ms.
        long tick=800L-150L*epos.options.speedSetting;
        timer.schedule(new TimerTask() {
            public final void run() {
                tick();
            }
        },tick,tick);
    }
    
    // a maze of cells*cells rooms joined by a depth-first walk
    private void buildMaze(int cells) {
        size=cells*2+1;
        maze=new byte[size][size];
        for (int x=0;x<size;x++) for (int y=0;y<size;y++) maze[x][y]=WALL;
        // Holds room indexes as `cx + cy*cells`; each room is pushed once, when carved, so
        // `cells*cells` entries always suffice. `stack[0]` stays 0, which is room (0,0).
        int[] stack=new int[cells*cells];
        int[] choices=new int[4];
        int top=1;
        maze[1][1]=FLOOR;
        while (top>0) {
            int cx=stack[top-1]%cells;
            int cy=stack[top-1]/cells;
            int n=0;
            for (int d=0;d<4;d++) {
                int nx=cx+DX[d];
                int ny=cy+DY[d];
                // Room (nx,ny) maps to tile (2nx+1, 2ny+1); a room still marked `WALL` has not
                // been visited.
                if (nx>=0&&ny>=0&&nx<cells&&ny<cells&&maze[nx*2+1][ny*2+1]==WALL) choices[n++]=d;
            }
            if (n==0) {
                // With no unvisited neighbour, the walk backtracks to the previous room.
                top--;
                continue;
            }
            int d=choices[random.nextInt(n)];
            // Opens the wall tile between the two rooms, then the new room itself.
            maze[cx*2+1+DX[d]][cy*2+1+DY[d]]=FLOOR;
            maze[cx*2+1+DX[d]*2][cy*2+1+DY[d]*2]=FLOOR;
            stack[top++]=cx+DX[d]+(cy+DY[d])*cells;
        }
        // the gate closes the dead end nearest the far corner, so that it never cuts the way to a key
        for (int at=size*size-1;;at--) {
            int x=at%size;
            int y=at/size;
            int ways=0;
            for (int d=0;d<4&&maze[x][y]==FLOOR;d++) if (maze[x+DX[d]][y+DY[d]]!=WALL) ways++;
            if (ways==1) {
                maze[x][y]=GATE;
                return;
            }
        }
    }
    
    // a random empty floor tile away from the start, as x+y*size
    private int free() {
        while (true) {
            // Draws x and y in 1 to `size - 2`; the `x + y > 4` test keeps items and enemies off
            // the start area.
            int x=1+random.nextInt(size-2);
            int y=1+random.nextInt(size-2);
            if (maze[x][y]==FLOOR&&x+y>4&&enemyAt(x,y)<0) return x+y*size;
        }
    }
    
    private int enemyAt(int x,int y) {
        // Returns the enemy's index, or -1 when the tile holds none.
        for (int i=0;i<enemies;i++) if (enemyX[i]==x&&enemyY[i]==y) return i;
        return -1;
    }
    
    private boolean open(int x,int y) {
        // The gate stays closed until `gateOpen` is set after the last key.
        return maze[x][y]!=WALL&&(maze[x][y]!=GATE||gateOpen);
    }
    
    private boolean nextToPrince(int i) {
        return Math.abs(enemyX[i]-px)+Math.abs(enemyY[i]-py)==1;
    }
    
    private synchronized void tick() {
        if (over) return;
        boolean hit=false;
        for (int i=0;i<enemies;i++) {
            int d=random.nextInt(4);
            int x=enemyX[i]+DX[d];
            int y=enemyY[i]+DY[d];
            // Each enemy tries one random direction and stays put when it is blocked. It never
            // steps onto the gate (even an open one), another enemy, or the prince.
            if (open(x,y)&&maze[x][y]!=GATE&&enemyAt(x,y)<0&&(x!=px||y!=py)) {
                enemyX[i]=x;
                enemyY[i]=y;
            }
            // Being adjacent counts even when the enemy did not move, and any number of adjacent
            // enemies costs only one life point per tick.
            hit|=nextToPrince(i);
        }
        if (hit) {
            stats.limit--;
            if (epos.options.vibrateOn) Display.getDisplay(epos).vibrate(100);
            // For example, a hit at `limit` 1 brings it to 0; with `extra` 2 it becomes 1 and
            // `limit` is refilled to 25, and with `extra` 0 the game ends with outcome 1.
            if (stats.limit<=0) {
                if (stats.extra<=0) {
                    end(1);
                    return;
                }
                stats.extra--;
                stats.limit=LIFE;
            }
        }
        repaint();
    }
    
    private void move(int dx,int dy) {
        int x=px+dx;
        int y=py+dy;
        // The prince cannot step onto an enemy.
        if (!open(x,y)||enemyAt(x,y)>=0) return;
        px=x;
        py=y;
        if (maze[x][y]==KEY) {
            maze[x][y]=FLOOR;
            stats.score+=10;
            keysFound++;
            // The gate opens once the last key is collected.
            gateOpen=(keysFound==keys);
        }
        else if (maze[x][y]==BONUS) {
            maze[x][y]=FLOOR;
            stats.score+=5;
            stats.bonus++;
            // Every tenth bonus grants an extra life.
            if (stats.bonus%10==0) stats.extra++;
        }
        else if (maze[x][y]==GATE) {
            stats.score+=100;
            end(0);
        }
    }
    
    private void fight() {
        // Removes an enemy by moving the last live one into slot i. Walking downward means the
        // moved enemy was already checked. Each adjacent enemy is defeated and scores 20.
        for (int i=enemies-1;i>=0;i--) {
            if (!nextToPrince(i)) continue;
            enemies--;
            enemyX[i]=enemyX[enemies];
            enemyY[i]=enemyY[enemies];
            stats.count++;
            stats.score+=20;
        }
    }
    
    protected synchronized void end(int outcome) {
        // The `over` guard makes `end` act only once, even when the timer and a command both reach
        // it; cancelling the timer stops any further ticks.
        if (over) return;
        over=true;
        timer.cancel();
        epos.gameOver(outcome);
    }
    
    public void keyPressed(int key) {
        int action=getGameAction(key);
        synchronized (this) {
            if (over) return;
            if (key==KEY_STAR) showMap=!showMap;
            else if (key==KEY_POUND) showStatus=!showStatus;
            else if (key==KEY_NUM2||action==UP) move(0,-1);
            else if (key==KEY_NUM8||action==DOWN) move(0,1);
            else if (key==KEY_NUM4||action==LEFT) move(-1,0);
            else if (key==KEY_NUM6||action==RIGHT) move(1,0);
            else if (key==KEY_NUM5||action==FIRE) fight();
        }
        repaint();
    }
    
    public final void commandAction(Command command,Displayable displayable) {
        // Outcome 2 comes from the Menu command (and from any other command, including null), and
        // 3 from Exit; the gate gives 0 and running out of lives gives 1.
        end(command==exitCommand?3:2);
    }
    
    protected String[] status() {
        return new String[] {"Trạng thái","Điểm: "+stats.score,"Sinh lực: "+stats.limit,
            "Chìa khóa: "+keysFound+"/"+keys,"Hạ gục: "+stats.count,"Vật thưởng: "+stats.bonus,"Mạng thêm: "+stats.extra};
    }
    
    public void paint(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0,0,width,height);
        if (showStatus) {
            String[] lines=status();
            graphics.setFont(font);
            graphics.setColor(0xFF8000);
            graphics.drawString(lines[0],(width-font.stringWidth(lines[0]))>>1,0,0);
            graphics.setColor(0xFFFFFF);
            for (int i=1;i<lines.length;i++) graphics.drawString(lines[i],4,i*font.getHeight(),0);
            return;
        }
        if (showMap) {
            // Map view fits the whole grid, with the tile size at least 1 pixel; 240×320 with size
            // 21 gives 11-pixel tiles and a grid offset of (4, 44).
            tile=Math.max(1,Math.min(width,height)/size);
            originX=(width-tile*size)>>1;
            originY=(height-tile*size)>>1;
        }
        else {
            tile=16;
            // Normal view uses 16-pixel tiles and centres the prince's tile on the screen.
            originX=(width>>1)-px*tile-(tile>>1);
            originY=(height>>1)-py*tile-(tile>>1);
        }
        for (int x=0;x<size;x++) {
            for (int y=0;y<size;y++) {
                byte at=maze[x][y];
                // Keys and bonuses are drawn as squares inset by a quarter tile on each side.
                int inset=(at==KEY||at==BONUS)?tile>>2:0;
                graphics.setColor(at==GATE&&gateOpen?0x00FFFF:COLORS[at]);
                graphics.fillRect(originX+x*tile+inset,originY+y*tile+inset,tile-2*inset,tile-2*inset);
            }
        }
        if (epos.options.hintsOn) drawHint(graphics);
        for (int i=0;i<enemies;i++) dot(graphics,enemyX[i],enemyY[i],0xFF0000);
        dot(graphics,px,py,0xFFFFFF);
    }
    
    protected final void dot(Graphics graphics,int x,int y,int color) {
        graphics.setColor(color);
        graphics.fillArc(originX+x*tile+1,originY+y*tile+1,tile-2,tile-2,0,360);
    }
    
    // the shortest way to the nearest key, or to the gate once it is open
    private void drawHint(Graphics graphics) {
        // Breadth-first search from the prince. `from` holds each tile's predecessor, -1 means
        // unvisited, and the start points to itself.
        int[] from=new int[size*size];
        int[] queue=new int[size*size];
        for (int i=0;i<from.length;i++) from[i]=-1;
        int start=px+py*size;
        from[start]=start;
        queue[0]=start;
        for (int head=0,tail=1;head<tail;head++) {
            int at=queue[head];
            int x=at%size;
            int y=at/size;
            // The first key or gate dequeued is the nearest by steps. A closed gate is never
            // enqueued, because `open` rejects it. Dots are drawn from the target's predecessor
            // back to just before the start, so neither end is marked; with no reachable target,
            // nothing is drawn.
            if (maze[x][y]==KEY||maze[x][y]==GATE) {
                graphics.setColor(0x00FF00);
                for (at=from[at];at!=start;at=from[at]) {
                    graphics.fillRect(originX+(at%size)*tile+(tile>>1)-1,originY+(at/size)*tile+(tile>>1)-1,3,3);
                }
                return;
            }
            for (int d=0;d<4;d++) {
                // Neighbour indexes stay inside the grid, because only non-wall tiles are enqueued
                // and the border is all wall.
                int next=at+DX[d]+DY[d]*size;
                if (from[next]<0&&open(x+DX[d],y+DY[d])) {
                    from[next]=at;
                    queue[tail++]=next;
                }
            }
        }
    }
    
    public final void sizeChanged(int w,int h) {
        width=w;
        height=h;
    }
    
}
