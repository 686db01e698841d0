/*
 * Runs the game as a MIDlet. At construction it loads settings, progress and a ten-entry
 * high-score table from a record store, shows a splash canvas on start, and writes everything back
 * in destroyApp. Public methods such as menuEvent, gameOver and cutSceneOver react to menu choices
 * and game outcomes. They switch screens through setDisplay from a shared Timer thread after 100
 * ms. The level field and the live and saved fields of Options carry progress between screens:
 * live values hold the run in progress, while saved values are what a resume restores and what
 * gets persisted.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Epos extends MIDlet {
    /**
     * One background thread runs every scheduled screen switch; its tasks reach state through the
     * static instance rather than an enclosing this.
     */
    private Timer timer=new Timer();
    /**
     * Set in the constructor and cleared by quitApp; every timer task goes through it to reach the
     * running MIDlet.
     */
    public static Epos instance;
    /**
     * Current level number. 0 marks the level-0 mode, which keeps running totals only in the live
     * Options fields. Values above 14 mean the last level was cleared and the high-score step
     * follows.
     */
    private int level;
    public Options options;
    /**
     * The splash canvas at first, then the canvas last passed to setDisplay; gameOver, menuEvent
     * and startMultiplayer cast it to the screen type they expect.
     */
    public Canvas displayable=null;
    private Form highScoreForm;
    /**
     * Index at which highScore last inserted a score; the form's listener writes the entered name
     * into that slot.
     */
    private int highScoreSlot=0;
    private TextField nameField;
    
    /**
     * Settings and progress shared by the screens. Each saved field is the checkpoint persisted by
     * saveRecords and restored by applySaved, while its unprefixed twin is the live value for the
     * run in progress.
     */
    public class Options {
        
        public byte savedLevel=1;
        public int savedScore=0;
        public int score=0;
        public int savedBonus=0;
        public int bonus=0;
        public int savedCount=0;
        public int count=0;
        public int savedExtra=0;
        public int extra=0;
        public int levelReached=1;
        public int savedLimit=10;
        public int limit=10;
        
        /**
         * Cycled 0, 1, 2, then back to 0 by menu event 5, and persisted as one byte.
         */
        public byte mode=1;
        public boolean soundOn=true;
        public boolean storyOn=true;
        public boolean vibrateOn=true;
        public boolean hintsOn=false;
        /**
         * Starts a fresh game: clears the checkpoint, returns levelReached to 1, then copies the
         * cleared checkpoint into the live fields; savedLevel is left as is.
         */
        public final void resetSaved() {
            savedScore=0;
            savedBonus=0;
            savedCount=0;
            savedExtra=0;
            savedLimit=25;
            levelReached=1;
            applySaved();
        }
        /**
         * Clears only the live fields, so the checkpoint survives a recorded score or the end or
         * restart of a level-0 run.
         */
        public final void resetCurrent() {
            bonus=0;
            count=0;
            extra=0;
            limit=25;
            score=0;
        }
        /**
         * Copies the checkpoint into the live fields, so a resumed or continued game starts from
         * the totals of the last cleared level.
         */
        public final void applySaved() {
            bonus=savedBonus;
            count=savedCount;
            extra=savedExtra;
            limit=savedLimit;
            score=savedScore;
        }
        
        /**
         * highScore keeps the entries ordered from highest to lowest as it inserts; slot i pairs
         * with highScoreNames[i].
         */
        public int[] highScores=new int[10];
        public String[] highScoreNames=new String[10];
        {
            for (int i=0;i<10;i++) {
                highScores[i]=0;
                highScoreNames[i]="----";
            }
        }
        
        public byte playerCount=1;
        public byte speedSetting=1; // 1-4
    }
    
    /**
     * instance is assigned and options are loaded before the splash canvas is built, so both are
     * ready when it is created. The name field takes up to 8 characters. Accepting the form stores
     * the text in the slot highScore just filled, then returns to the main menu.
     */
    public Epos() {
        instance=this;
        level=1;
        options=new Options();
        loadRecords();
        displayable=new SplashCanvas(this);
        highScoreForm=new Form("Điểm cao");
        nameField=new TextField("Nhập tên người chơi","L.An",8,TextField.ANY);
        highScoreForm.append(nameField);
        highScoreForm.setCommandListener(new CommandListener() {
            public final void commandAction(Command command,Displayable displayable) {
                options.highScoreNames[highScoreSlot]=nameField.getString();
                gotoMainMenu();
            }
        });
        highScoreForm.addCommand(new Command("Chấp nhận",Command.ITEM,1));
    }
    
    /**
     * Reads the layout saveRecords writes. Record 1 holds six option bytes, and records 2 to 7
     * hold decimal strings for levelReached, savedScore, savedExtra, savedBonus, savedCount and
     * savedLimit. Records 8 to 27 alternate a name and a score for each table slot. Any other
     * record count leaves the defaults untouched.
     */
    private final void loadRecords() {
        try {
            // listRecordStores returns null when the suite has no stores, so nothing is loaded on
            // first run; if other stores exist but this one does not, the open throws and the
            // catch keeps the defaults.
            if (RecordStore.listRecordStores()!=null) {
                RecordStore store=RecordStore.openRecordStore("epossave",false);
                // 27 is 1 options record plus 6 counters plus 10 pairs of name and score records.
                if (store.getNumRecords()==27) {
                    byte[] data=store.getRecord(1);
                    options.mode=data[0];
                    options.soundOn=(data[1]==1);
                    options.storyOn=(data[2]==1);
                    options.vibrateOn=(data[3]==1);
                    options.hintsOn=(data[4]==1);
                    options.savedLevel=data[5];
                    data=store.getRecord(2);
                    options.levelReached=Integer.parseInt(new String(data));
                    data=store.getRecord(3);
                    options.savedScore=Integer.parseInt(new String(data));
                    data=store.getRecord(4);
                    options.savedExtra=Integer.parseInt(new String(data));
                    data=store.getRecord(5);
                    options.savedBonus=Integer.parseInt(new String(data));
                    data=store.getRecord(6);
                    options.savedCount=Integer.parseInt(new String(data));
                    data=store.getRecord(7);
                    options.savedLimit=Integer.parseInt(new String(data));
                    for (int i=0;i<10;i++) {
                        // Slot i uses record 8+2i for its name and 9+2i for its score; for
                        // example, slot 3 reads records 14 and 15.
                        data=store.getRecord(8+i*2);
                        // getRecord returns null for a zero-length record, which is how an empty
                        // name is stored, so it maps back to an empty string.
                        options.highScoreNames[i]=(data==null)?"":new String(data);
                        data=store.getRecord(8+i*2+1);
                        options.highScores[i]=Integer.parseInt(new String(data));
                    }
                }
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException err) {
            err.printStackTrace();
        }
    }
    
    /**
     * Deletes and recreates the store so that records added to the empty store get IDs 1 to 27 in
     * write order, matching the fixed IDs loadRecords reads. Numbers are written as decimal text
     * and options as raw bytes.
     */
    private final void saveRecords() {
        try {
            if (RecordStore.listRecordStores()!=null) {
                // A failed delete is ignored; the store is then opened with creation allowed
                // either way.
                try {
                    RecordStore.deleteRecordStore("epossave");
                }
                catch (RecordStoreException err) {
                }
            }
            RecordStore store=RecordStore.openRecordStore("epossave",true);
            byte data[]=new byte[6];
            data[0]=options.mode;
            data[1]=options.soundOn?(byte)1:(byte)0;
            data[2]=options.storyOn?(byte)1:(byte)0;
            data[3]=options.vibrateOn?(byte)1:(byte)0;
            data[4]=options.hintsOn?(byte)1:(byte)0;
            data[5]=options.savedLevel;
            store.addRecord(data,0,data.length);
            data=Integer.toString(options.levelReached).getBytes();
            store.addRecord(data,0,data.length);
            data=Integer.toString(options.savedScore).getBytes();
            store.addRecord(data,0,data.length);
            data=Integer.toString(options.savedExtra).getBytes();
            store.addRecord(data,0,data.length);
            data=Integer.toString(options.savedBonus).getBytes();
            store.addRecord(data,0,data.length);
            data=Integer.toString(options.savedCount).getBytes();
            store.addRecord(data,0,data.length);
            data=Integer.toString(options.savedLimit).getBytes();
            store.addRecord(data,0,data.length);
            for (int i=0;i<10;i++) {
                data=options.highScoreNames[i].getBytes();
                store.addRecord(data,0,data.length);
                data=Integer.toString(options.highScores[i]).getBytes();
                store.addRecord(data,0,data.length);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException err) {
            err.printStackTrace();
        }
    }
    
    /**
     * Shows the current canvas, so starting again after a pause returns to the same screen.
     */
    public void startApp() {
        Display display=Display.getDisplay(this);
        display.setCurrent(displayable);
        displayable.repaint();
    }
    
    public void pauseApp() {
    }
    
    /**
     * Persists options, checkpoint and high scores whenever the MIDlet is destroyed, including
     * through quitApp and the exit paths in gameOver and menuEvent.
     */
    public void destroyApp(boolean unconditional) {
        saveRecords();
    }
    
    /**
     * Static exit: saves through destroyApp, tells the platform the MIDlet is finished, then drops
     * the static reference.
     */
    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance=null;
    }
    
    public void commandAction(Command command,Displayable displayable) {
        gotoMainMenu();
    }
    
    /**
     * Switches to the options menu on the timer thread after 100 ms, resetting level to 0 at that
     * moment.
     */
    public void gotoMainMenu() {
        timer.schedule(new TimerTask() {
            public final void run() {
                instance.level=0;
                instance.setDisplay(new OptionsMenu(instance));
            }
        },100L);
    }

    /**
     * Builds the multiplayer screen from the current GameCanvas's host and the player count
     * negated; the cast needs the current canvas to be a GameCanvas.
     */
    public void startMultiplayer() {
        timer.schedule(new TimerTask() {
            public final void run() {
                instance.setDisplay(new MultiplayerScreen(-instance.options.playerCount,instance,((GameCanvas)instance.displayable).host));
            }
        },100L);
    }
    
    public void gotoHelp() {
        timer.schedule(new TimerTask() {
            public final void run() {
                instance.level=0;
                instance.setDisplay(new HelpScreen(instance));
            }
        },100L);
    }
    
    /**
     * Once a story screen is done: past level 14 the run is over and the score goes to highScore,
     * otherwise the level held in level is played.
     */
    public void cutSceneOver() {
        timer.schedule(new TimerTask() {
            public final void run() {
                if (instance.level>14) {
                    highScore();
                }
                else {
                    instance.setDisplay(new PlayScreen(instance.level,instance));
                }
            }
        },100L);
    }
    
    /**
     * Outcome 0 clears a level and 1 records the final score. 3 exits the MIDlet, and any other
     * value returns to the menu. The cast needs the current canvas to be a PlayScreen whose stats
     * hold the run's totals.
     */
    public void gameOver(int outcome) {
        PlayScreen play=(PlayScreen)displayable;
        switch (outcome) {
            case 0: // level cleared
                // Level 0 does not advance: it replays level 0 and carries totals in the live
                // fields only, leaving the checkpoint alone.
                if (level==0) {
                    timer.schedule(new TimerTask() {
                        public final void run() {
                            instance.level=0;
                            instance.setDisplay(new PlayScreen(instance.level,instance));
                        }
                    },100L);
                    options.limit=play.stats.limit;
                    options.bonus=play.stats.bonus;
                    options.count=play.stats.count;
                    options.extra=play.stats.extra;
                    options.score=play.stats.score;
                    break;
                }
                // Advances, then checkpoints the totals reached. levelReached is capped at 14:
                // clearing level 14 makes level 15 and stores 14 for resume, and the task that
                // follows sends the run to highScore.
                instance.level++;
                options.savedLimit=play.stats.limit;
                options.savedBonus=play.stats.bonus;
                options.savedCount=play.stats.count;
                options.savedExtra=play.stats.extra;
                options.savedScore=play.stats.score;
                options.levelReached=Math.min(level,14);
                options.savedLevel=(byte)options.levelReached;
                // Makes the live fields match the new checkpoint so the next level starts from it.
                options.applySaved();
                // With stories on, the story screen plays first, and cutSceneOver later chooses
                // between the next level and highScore.
                if (options.storyOn) {
                    timer.schedule(new TimerTask() {
                        public final void run() {
                            instance.setDisplay(new StoryCanvas(instance.level,instance));
                        }
                    },100L);
                }
                else {
                    timer.schedule(new TimerTask() {
                        public final void run() {
                            if (instance.level>14) highScore();
                            else instance.setDisplay(new PlayScreen(instance.level,instance));
                        }
                    },100L);
                }
                break;

            case 1: // game ended, record the score
                options.score=play.stats.score;
                highScore();
                break;

            default:
                // A level-0 run's live totals are discarded, while a normal run's checkpoint stays
                // for resume.
                if (level==0) options.resetCurrent();
                if (outcome==3) {
                    try {
                        destroyApp(false);
                        notifyDestroyed();
                    }
                    catch (Exception err) {
                        err.printStackTrace();
                    }
                    break;
                }
                gotoMainMenu();
                break;
        }
    }
    
    /**
     * Inserts options.score at the first slot whose score it equals or beats, so a tie ranks above
     * the older entry. Entries from that slot down shift one place and the last drops off. For
     * example, in a table of 50, 40, 30 a score of 40 lands in slot 1 and moves the old 40 to slot
     * 2. Live totals are cleared either way; a placed score opens the name form, otherwise the
     * main menu follows.
     */
    public void highScore() {
        boolean found=false;
        for (int i=0;i<10;i++) {
            if (options.score<options.highScores[i]) continue;
            highScoreSlot=i;
            // Walks from the bottom up so each entry is copied down before it is overwritten.
            for (int j=9;j>highScoreSlot;j--) {
                options.highScoreNames[j]=options.highScoreNames[j-1];
                options.highScores[j]=options.highScores[j-1];
            }
            // Default name until the form's listener replaces it with the entered text.
            options.highScoreNames[i]="L.An";
            options.highScores[i]=options.score;
            found=true;
            break;
        }
        options.resetCurrent();
        if (found) Display.getDisplay(this).setCurrent(highScoreForm);
        else gotoMainMenu();
    }
    
    /**
     * Returns true when the choice leaves the menu for another screen or exits. Returns false when
     * it only changes a setting, in which case the menu stays and is asked to update the item.
     */
    public boolean menuEvent(byte event, MenuItem item) {
        switch (event) {
            case 1: // new game
                // A new game starts at item.value's level with a cleared checkpoint. Level 0 or
                // stories off go straight to play; otherwise that level's story comes first.
                options.resetSaved();
                level=item.value;
                if ((!options.storyOn)||(level<=0)) timer.schedule(new TimerTask() {
                    public final void run() {
                        if (instance.level>14) highScore();
                        else instance.setDisplay(new PlayScreen(instance.level,instance));
                    }
                },100L);
                else timer.schedule(new TimerTask() {
                    public final void run() {
                        instance.setDisplay(new StoryCanvas(instance.level,instance));
                    }
                },100L);
                return true;
                
            case 10: // resume from the saved level
                // Resumes from the checkpoint; levelReached is at most 14 when gameOver sets it,
                // so play or its story follows.
                level=options.levelReached;
                options.applySaved();
                if ((!options.storyOn)||(level<=0)) timer.schedule(new TimerTask() {
                    public final void run() {
                        if (instance.level>14) highScore();
                        else instance.setDisplay(new PlayScreen(instance.level,instance));
                    }
                },100L);
                else timer.schedule(new TimerTask() {
                    public final void run() {
                        instance.setDisplay(new StoryCanvas(instance.level,instance));
                    }
                },100L);
                return true;
                
            case 11: // help
                gotoHelp();
                return true;
                
            case 12: // host a game
                // Hosting and joining differ only in the flag passed to BluetoothHost; both run
                // with level 0.
                timer.schedule(new TimerTask() {
                    public final void run() {
                        instance.level=0;
                        instance.setDisplay(new GameCanvas(instance,new BluetoothHost(true)));
                    }
                },100L);
                return true;
                
            case 13: // join a game
                timer.schedule(new TimerTask() {
                    public final void run() {
                        instance.level=0;
                        instance.setDisplay(new GameCanvas(instance,new BluetoothHost(false)));
                    }
                },100L);
                return true;
                
            case 4: // restart at level 0
                options.resetCurrent();
                timer.schedule(new TimerTask() {
                    public final void run() {
                        instance.level=0;
                        instance.setDisplay(new PlayScreen(instance.level,instance));
                    }
                },100L);
                return true;

            case 3: // exit
                try {
                    destroyApp(false);
                    notifyDestroyed();
                }
                catch (Exception err) {
                    err.printStackTrace();
                }
                return true;
                
            case 5:
                options.mode++;
                if (options.mode>2) options.mode=0;
                ((OptionsMenu)displayable).changeMode(item);
                return false;
                
            case 14:
                // Cycles 1 to 7, so 7 wraps back to 1.
                options.playerCount++;
                if (options.playerCount>7) options.playerCount=1;
                ((OptionsMenu)displayable).changePlayers(item);
                return false;
                
            case 15:
                // Cycles 1 to 4, so 4 wraps back to 1.
                options.speedSetting++;
                if (options.speedSetting>4) options.speedSetting=1;
                ((OptionsMenu)displayable).changeSpeed(item);
                return false;
              
            case 6:
                options.soundOn=!options.soundOn;
                ((OptionsMenu)displayable).toggleSound(item);
                return false;
                
            case 8:
                options.vibrateOn=!options.vibrateOn;
                ((OptionsMenu)displayable).toggleVibrate(item);
                return false;
                
            case 9:
                options.hintsOn=!options.hintsOn;
                ((OptionsMenu)displayable).toggleHints(item);
                return false;
                
            case 7:
                // storyOn decides whether story screens run between levels.
                options.storyOn=!options.storyOn;
                ((OptionsMenu)displayable).toggleMusic(item);
                return false;
                
            default:
                return false;
        }
    }
    
    /**
     * Stores the canvas before showing it, so later casts of displayable see the new screen. Then
     * it requests garbage collection, waits 50 ms and asks for a repaint.
     */
    public final void setDisplay(Canvas canvas) {
        displayable=canvas;
        Display.getDisplay(this).setCurrent(displayable);
        System.gc();
        try {
            Thread.sleep(50L);
        }
        catch (InterruptedException err) {
        }
        displayable.repaint();
    }
    
    /**
     * Static accessors expose the private slot, name field and level.
     */
    public static int getHighScoreSlot(Epos epos) {
        return epos.highScoreSlot;
    }
    
    public static TextField getNameField(Epos epos) {
        return epos.nameField;
    }
    
    /**
     * Assigns the new level and returns it.
     */
    public static int setLevel(Epos epos,int n) {
        return epos.level=n;
    }
    
    public static int getLevel(Epos epos) {
        return epos.level;
    }
    
}
