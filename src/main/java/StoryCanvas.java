/*
 * Plays a level's cut scene. The constructor picks up to three images, how they move and a list of
 * rhyming dialogue pages for the given level number, and starts MIDI music when sound is on. Each
 * paint call advances the animation by one step through advanceFrame, draws the sprites inside a
 * framed 130x130 window, scrolls the current page up from the bottom and schedules the next
 * repaint about 140 ms later, so painting itself drives the clock. Key presses, a three-second
 * auto-advance and the skip command turn pages or set finished; the next paint after that stops
 * the music and calls game.cutSceneOver.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Listens to its own commands so that the skip command can end the scene.
 */
public final class StoryCanvas extends Canvas implements CommandListener
{
   /**
    * Soft command whose only effect, through commandAction, is to set finished.
    */
   private Command skipCommand = new Command("Bỏ qua", Command.ITEM, 1);
   
   /**
    * Owner of the scene: its options decide whether music plays, and cutSceneOver is called on it
    * when the scene ends.
    */
   private Epos game;
   
   /**
    * One timer drives every frame, and repaintTask holds at most one pending repaint, which paint
    * cancels before it schedules the next one.
    */
   private Timer repaintTimer = new Timer();
   private TimerTask repaintTask = null;
   /**
    * Once true, the next paint stops the music and ends the scene instead of drawing. It is set by
    * a level with no scene, by turning past the last page, or by the skip command.
    */
   private boolean finished = false;
   /**
    * Start time of the previous frame, used to keep frames about 140 ms apart; zero before the
    * first frame.
    */
   private long lastPaintTime = 0;
   /**
    * Screen size, read once in the constructor and updated by sizeChanged.
    */
   private int width = 0, height = 0;
   
   /**
    * Border drawn around the 130x130 picture window; if loading fails it stays null.
    */
   private Image frameImage;
   /**
    * Parallel arrays indexed by layer 0 to 2. Layers are drawn in that order, so layer 2 lies on
    * top, and null slots are skipped.
    */
   private Image sprites[] = new Image[3];
   private int spriteX[] = new int[3];
   private int spriteY[] = new int[3];
   /**
    * Pixels moved per animation step; most scenes use dx, and only level 1 uses dy.
    */
   private int spriteDx[] = new int[3];
   private int spriteDy[] = new int[3];
   /**
    * Steps of movement left for each sprite; a sprite stops for good when its count reaches zero.
    */
   private int spriteSteps[] = new int[3];
   /**
    * Page turns to wait before a sprite starts moving; keyPressed lowers each count by one per
    * turn, so a delay of 1 starts the motion on the second page.
    */
   private int spriteDelay[] = new int[3];
   /**
    * Sprites flagged here jitter sideways at random while drawn.
    */
   private boolean spriteShake[] = new boolean[3];
   private final Random random = new Random();
   private final Font font = 
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Font height, used as line spacing and in the scroll limits.
    */
   private final int lineHeight;
   
   /**
    * One page of text: its lines are drawn centred, one under another, in an RGB colour.
    */
   private class Dialogue
   {
      public String lines[] = null;
      /**
       * White; no page built in this class sets another colour.
       */
      public int color = 0xffffff;
   }
   
   /**
    * Pages in display order; dialogueIndex walks through them and ends the scene when it passes
    * the end.
    */
   private Vector dialogues = new Vector();
   private int dialogueIndex = 0;
   /**
    * Pixels from the bottom edge of the screen up to the first text line; it grows by one per
    * frame, so the page rises.
    */
   private int textOffset = 0;
   /**
    * Time the current page stopped scrolling; the page turns by itself 3000 ms later.
    */
   private long  pauseStart = 0;
   /**
    * True once the current page has reached its resting place and the pause has started.
    */
   private boolean lineComplete = false;
   
   /** Music */
   private Player musicPlayer = null;
   
   /**
    * Level numbers without a case here (for example 2, 7 and 13) get no pages and finish at once.
    */
   public StoryCanvas(int level, Epos game)
   {
      String musicURL = "";
      this.game = game;
      setFullScreenMode(true);
      setCommandListener(this);
      addCommand(skipCommand);
      // Puts every layer in a still, unflagged state; spriteDelay is left at its default of zero,
      // so a sprite moves at once unless its case sets a delay.
      for (int i = 2; i >= 0; i--)
      {
         sprites[i] = null;
         spriteX[i] = 0;
         spriteY[i] = 0;
         spriteDx[i] = 0;
         spriteDy[i] = 0;
         spriteSteps[i] = 0;
         spriteShake[i] = false;
      }
      
      try 
      {
         // Failures are only printed, leaving frameImage null.
         frameImage = Image.createImage("/images/frame.png");
      } 
      catch (IOException caught) 
      {
         caught.printStackTrace();
      }

      // set up cut scene
      switch (level)
      {
         // Layer 1 rises from y 90 to 71 (19 steps of -1). Layer 2 waits one page turn, then
         // slides from x 140 to 60 (40 steps of -2).
         case 1:
            try
            {
               sprites[0] = Image.createImage("/images/nightfall.png");
               sprites[2] = Image.createImage("/images/athena.png");
               sprites[1] = Image.createImage("/images/sleep.png");
               spriteDelay[2] = 1;
               spriteY[1] = 90;
               spriteDy[1] = -1;
               spriteSteps[1]=19;
               spriteY[2] = 5;
               spriteX[2] = 140;
               spriteDx[2] = -2;
               spriteSteps[2]=40;
               Dialogue dialog = new Dialogue();
               dialog.lines = new String[]{"Prince Bodeas tensely sleeps",
                  "Dreaming of his lover’s weeps"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"Athena comes into his dreams", 
                  "For his burdens to release",
                  "Now she whispers to his ear:"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"You will rise to grasp your bow",
                  "wear your helmet, for I know,",
                  "Ereniki is not here!"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"Thus, the Prince in haste awoke,",
                  "thinking words Athena spoke",
                  "And our story begins here."};
               dialogues.addElement(dialog);               
            } 
            catch (IOException caught)
            {
               caught.printStackTrace();
            }
            break;
         // A still background with no motion.
         case 3:
            try
            {
               sprites[0] = Image.createImage("/images/inn.png");
               Dialogue dialog = new Dialogue();
               dialog.lines = new String[]{"In his quest to find his kin", 
                  "He visited the nearby inn.", "The waitress said about his love:"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"Mighty Prince, oh you are late!", 
                  "Not a second should you wait!"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"..For I've seen your lover enter", 
                  "the gates of the nearby temple"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"..To Hephaestus she would pray",
                  "but I fear she fell prey!",
                  "Mind you, she must be in danger!"};
               dialogues.addElement(dialog);
            } 
            catch (IOException caught)
            {
               caught.printStackTrace();
            }
            break;            
         // Levels 4 and 5 share the picture and motion: the background slides 30 px left (15 steps
         // of -2) and layer 1 moves from x 15 to 25. Only the pages differ.
         case 4:
         case 5:
            try
            {
               sprites[0] = Image.createImage("/images/dream.png");
               sprites[1] = Image.createImage("/images/aphrodite.png");
               spriteDx[0] = -2;
               spriteSteps[0] = 15;
               spriteX[1] = 15;
               spriteDx[1] = 1;
               spriteSteps[1] = 10;
               spriteY[1] = 5;
               if (level == 4)
               {
                  Dialogue dialog = new Dialogue();
                  dialog.lines = new String[]{"Oh Bodeas you're strong", 
                     "but your path is so wrong!"};
                  dialogues.addElement(dialog);
                  dialog = new Dialogue();
                  dialog.lines = new String[]{"Leave this temple,", 
                     "Leave your quest",
                     "Leave the horror in its nest"};
                  dialogues.addElement(dialog);
                  dialog = new Dialogue();
                  dialog.lines = new String[]{"Let me calm your hate and tears",
                     "Let me take away your fears."};
                  dialogues.addElement(dialog);
                  dialog = new Dialogue();
                  dialog.lines = new String[]{"By forgetting, letting go,",
                     "let me take away your bow"};
                  dialogues.addElement(dialog);
               }
               else
               {
                  Dialogue dialog = new Dialogue();
                  dialog.lines = new String[]{"Once again Aphrodite came,",
                     "Angrified and with disdain:"};
                  dialogues.addElement(dialog);
                  dialog = new Dialogue();
                  dialog.lines = new String[]{"I have given you a choice,", 
                     "But you haven't heard my voice!",
                     "Blinded by your stubborn quest!"};
                  dialogues.addElement(dialog);
                  dialog = new Dialogue();
                  dialog.lines = new String[]{"Don't the catacombs descend!",
                     "You will never find your friend",
                     "But you may join the dead!"};
                  dialogues.addElement(dialog);
               }
            } 
            catch (IOException caught)
            {
               caught.printStackTrace();
            }

            break;            
         // Same motion as levels 4 and 5, with a different figure on layer 1.
         case 6:
            try
            {
               sprites[0] = Image.createImage("/images/dream.png");
               sprites[1] = Image.createImage("/images/athena.png");
               spriteDx[0] = -2;
               spriteSteps[0] = 15;
               spriteX[1] = 15;
               spriteDx[1] = 1;
               spriteSteps[1] = 10;
               spriteY[1] = 5;
               Dialogue dialog = new Dialogue();
               dialog.lines = new String[]{"You have won my respect", 
                  "what I tell you I'll regret."};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"Hephaestos took your dear",
                  "she is kept somewhere near"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"I have faith in you my friend,", 
                  "But bear always in mind,",
                  "It's my brother you're to fight!"};
               dialogues.addElement(dialog);
            } 
            catch (IOException caught)
            {
               caught.printStackTrace();
            }
            break;            
         // The background moves from x -40 to -20 (20 steps of 1), while layer 1 stays still at
         // (0, 36).
         case 8:
            try
            {
               sprites[0] = Image.createImage("/images/hellbg.png");
               sprites[1] = Image.createImage("/images/hephaestustalks.png");
               spriteX[1] = 0;
               spriteY[1] = 36;
               spriteX[0] = -40;
               spriteDx[0] = 1;
               spriteSteps[0] = 20;
               Dialogue dialog = new Dialogue();
               dialog.lines = new String[]{"All my challenges you've won",
                  "But I still pity your fate.",
                  "Your quest will end in hate:"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"I have given her to Hades,", 
                  "as a token of good will",
                  "she is his to keep or kill"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"But I've witnessed how you fight", 
                  "and your love for her is bright.",
                  "So, I offer you this choice:"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"Go away and live for long", 
                  "Or go down towards this door",
                  "and you'll meet Hades for sure."};
               dialogues.addElement(dialog);
            } 
            catch (IOException caught)
            {
               caught.printStackTrace();
            }
            break;            
         // Layer 1 shakes while sliding from x -20 to 20 (20 steps of 2); levels 9 and 14 differ
         // only in their pages.
         case 9:
         case 14:
            try
            {
               sprites[0] = Image.createImage("/images/hellbg.png");
               sprites[1] = Image.createImage("/images/ereniki.png");
               spriteX[0] = -40;
               spriteDx[0] = 1;
               spriteSteps[0] = 20;
               spriteX[1] = -20;
               spriteDx[1] = 2;
               spriteSteps[1] = 20;
               spriteShake[1] = true;
               if (level == 9)
               {
                  Dialogue dialog = new Dialogue();
                  dialog.lines = new String[]{"Oh, my gods I sense His strength", 
                     "In these corridors of death",
                     "Guide him, light his path again!"};
                  dialogues.addElement(dialog);
               }
               else if (level == 14)
               {
                  Dialogue dialog = new Dialogue();
                  // Padding spaces count in stringWidth, so trailing spaces push the centred words
                  // left and leading spaces push them right, which staggers the lines.
                  dialog.lines = new String[]{"Oh Bodeas, I sense you not.",  "What lies deep             ",
                     "       inside your thought?"};
                  dialogues.addElement(dialog);
                  dialog = new Dialogue();
                  dialog.lines = new String[]{"Can I still protect my love,",
                     "From the evil's mind        ",
                     "                   and hand?"};
                  dialogues.addElement(dialog);
               }
            } 
            catch (IOException caught)
            {
               caught.printStackTrace();
            }
            break;            
         case 10:
         case 12:
            try
            {
               sprites[0] = Image.createImage("/images/dream.png");
               sprites[1] = Image.createImage("/images/aphrodite.png");
               spriteDx[0] = -2;
               spriteSteps[0]=15;
               spriteX[1] = 15;
               spriteDx[1] = 1;
               spriteSteps[1]=10;
               spriteY[1] = 5;
               if (level == 10)
               {
                  Dialogue dialog = new Dialogue();
                  dialog.lines = new String[]{"I admire your mortal heart", 
                     "I will help you in your path."};
                  dialogues.addElement(dialog);
                  dialog = new Dialogue();
                  dialog.lines = new String[]{"I will soften your love's pain", 
                     "She will not be saved in vain!"};
                  dialogues.addElement(dialog);
               }
               else
               {
                  Dialogue dialog = new Dialogue();
                  dialog.lines = new String[]{"Oh Bodeas, please just think",
                     "Wounds the hell will surely bring"};
                  dialogues.addElement(dialog);
                  dialog = new Dialogue();
                  dialog.lines = new String[]{"I'll be standing by your side",
                     "But my powers may slide."};
                  dialogues.addElement(dialog);
                  dialog = new Dialogue();
                  dialog.lines = new String[]{"For the underworld erodes",
                     "even powers of the Gods"};
                  dialogues.addElement(dialog);
               }
            } 
            catch (IOException caught)
            {
               caught.printStackTrace();
            }
            break;            
         // The shaking layer 1 moves from x -20 to 12 (16 steps of 2), while layer 2 comes in from
         // x 130 to 80 (25 steps of -2) at y 60.
         case 11:
            try
            {
               sprites[0] = Image.createImage("/images/hellbg.png");
               sprites[1] = Image.createImage("/images/ereniki.png");
               sprites[2] = Image.createImage("/images/hadesback.png");
               spriteX[0] =-40;
               spriteDx[0] = 1;
               spriteSteps[0] = 20;
               spriteX[1]=-20;
               spriteDx[1] = 2;
               spriteSteps[1] = 16;
               spriteShake[1] = true;
               spriteX[2] = 130;
               spriteY[2] = 60;
               spriteSteps[2] = 25;
               spriteDx[2]=-2;
               Dialogue dialog = new Dialogue();
               dialog.lines = new String[]{"Your young fool is coming here", 
                  "Fighting minions for you, dear"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"His quest seems to be for good", 
                          "But his mind won't stay pure",
                          "if he leaves this place with you!"};
               dialogues.addElement(dialog);
            } 
            catch (IOException caught)
            {
               caught.printStackTrace();
            }
            break;            
         // There are seven pages. Layer 2 waits four page turns, then moves from x 80 to 130;
         // layer 1 waits six turns, so it only drifts left on the last page, by up to 130 px. The
         // background moves 25 px left.
         case 15:
            try
            {
               sprites[0] = Image.createImage("/images/hellbg.png");
               sprites[1] = Image.createImage("/images/finale.png");
               sprites[2] = Image.createImage("/images/hadesback.png");
               spriteDx[0] =-1;
               spriteSteps[0] = 25;
               spriteDelay[1] = 6;
               spriteDx[1] = -1;
               spriteSteps[1] = 130;
               spriteX[2] = 80;
               spriteY[2] = 60;
               spriteSteps[2] = 50;
               spriteDx[2]=1;
               spriteDelay[2] = 4;
               Dialogue dialog = new Dialogue();
               dialog.lines = new String[]{"Is that true love in your bow?", 
                  "Here's a word for you to know:"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"You will leave and             ", 
                                "                won't come back",
                                "For your soul I will then crack"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"We shall meet                   ", 
                                "            when fate commands",
                                "And I trust THAT in her hands:"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"It will not be for too long,",
                  "till you come to underworld!"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"Ereniki we must go,",
                  "My mind's twisted but I know:"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"When we vow eternal love",
                  "When we gaze the stars above,",
                  "I'll feel once again a whole"};
               dialogues.addElement(dialog);
               dialog = new Dialogue();
               dialog.lines = new String[]{"There are dangers still to come", 
                          "We'll together overcome"};
               dialogues.addElement(dialog);
            } 
            catch (IOException caught)
            {
               caught.printStackTrace();
            }
            break;            
         // With no pages and finished set, the first paint goes straight to the end of the scene.
         default:
            // no storyline for those
            finished = true;
            break;
      }
      // Levels above 7 get the darker track. Levels with no scene also start music here, which the
      // first paint stops again.
      if (level > 7)
         musicURL = "/sound/hell.mid";
      else
         musicURL = "/sound/slow.mid";      
      try
      {
         Thread.sleep(20);
      } 
      catch (InterruptedException ignored) {}
      width = getWidth();
      height = getHeight();
      lineHeight = font.getHeight();
      // The first page starts three lines up from the bottom edge, so it shows at once; later
      // pages start at zero, just below the edge.
      textOffset = 3 * lineHeight;
      // Music plays only when the player has sound switched on in the options.
      if (game.options.soundOn)
      {
         try
         {
            // The player must be realized and prefetched before start; playback runs alongside the
            // animation until paint stops it.
            musicPlayer = Manager.createPlayer(this.getClass().
                                               getResourceAsStream(musicURL), 
                                               "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.start();
         } 
         catch (MediaException caught)
         {
            // Without a player the scene runs silently; paint checks for null before stopping it.
            musicPlayer = null;
         } 
         catch (IOException caught)
         {
            // Returning here skips nothing, because all other setup is already done.
            return;
         }
      }
   }
   
   public final void paint(Graphics gc)
   {
      // Cancels the pending repaint so that a repaint requested from elsewhere does not start a
      // second timer chain.
      if (repaintTask != null)
      {
         repaintTask.cancel();
         repaintTask = null;
      }
      if (!finished)
      {
         int diffX;
         
         // Each paint is exactly one animation step, so motion speed follows the frame rate.
         advanceFrame();
         gc.setColor(0); // fill with colour if image is too small
         // Left edge that centres the 130 px window; for example, a width of 176 gives 23.
         diffX = (width - 130) >> 1;
         for (int i = 0; i < 3; i++)
         {
            if (sprites[i] != null)
            { 
               int offset = 0;
               // About one frame in ten, a shaking sprite is drawn 1 or 2 px to the right.
               if (spriteShake[i] && random.nextInt(10) == 0)
                  offset = 1 + random.nextInt(2);
               // The window starts 4 px down, below the top bar.
               gc.drawImage(sprites[i], diffX + spriteX[i] + offset,
                            spriteY[i] + 4, 0);
            }
         } // fills only the part that is outside the 130x130 image
         // These four black fills cover everything outside the window (left, right, below and
         // above), hiding the parts of sprites that start or move outside it.
         gc.fillRect(0, 4, diffX, 134);
         gc.fillRect(130 + diffX, 4, width - diffX - 130, 134);
         gc.fillRect(0, 138, width, height - 134);
         gc.fillRect(0, 0, width, 4);
         // The border is 134 px wide, 2 px wider than the window on each side.
         gc.drawImage(frameImage, (width-134) >> 1, 4, 0);
         gc.setFont(font);
         if (dialogueIndex < dialogues.size())
         {
            Dialogue current = (Dialogue) (dialogues.elementAt(dialogueIndex));
            gc.setColor(current.color);
            // Each line is centred on its own width. For example, with a height of 208, textOffset
            // 48 and a line height of 16, the three lines sit at y 160, 176 and 192.
            for (int i = 0; i < current.lines.length; i++)
               gc.drawString(current.lines[i],
                             (width - font.stringWidth(current.lines[i]))>>1,  
                             height - textOffset + i * lineHeight, 0);
         }
         // schedule the next frame about 140 ms after the previous one
         long startTime = System.currentTimeMillis();
         repaintTask = new TimerTask()
         {
            public final void run()
            {
               repaint();
            }
         };
         // Waits whatever is left of 140 ms since the previous frame started, but at least 1 ms.
         // For example, if the last frame began 100 ms ago, the wait is 40 ms; on the first frame
         // lastPaintTime is zero, so the wait is 1.
         repaintTimer.schedule(repaintTask, 
                               Math.max(1, 140 - startTime + lastPaintTime));
         // Recorded after scheduling, so the next frame measures from this one's start.
         lastPaintTime = startTime;
         return;
      }
      // Reached only when finished: no further repaint is scheduled, so the scene ends here.
      if(musicPlayer != null)
      {
         try 
         {
            musicPlayer.stop();
         } 
         catch (MediaException ignored) {}
      }      
      game.cutSceneOver();
   }
   
   /**
    * Later frames use the new size, but textOffset and sprite positions already reached are not
    * rescaled.
    */
   public final void sizeChanged(int w, int h)
   {
      width = w;
      height = h;
   }
    
   /**
    * Moves every sprite that is still active by one step, scrolls the page by one pixel and turns
    * the page once it has rested for more than three seconds.
    */
   private void advanceFrame()
   {
      // A sprite moves only after its page-turn delay has run out and while it has steps left.
      for (int i = 2; i >= 0; i--)
         if (spriteDelay[i] <= 0 && spriteSteps[i] > 0)
         {
            spriteSteps[i]--;
            spriteX[i] += spriteDx[i];
            spriteY[i] += spriteDy[i];
         }
      if (dialogueIndex < dialogues.size())
      {
         Dialogue current = (Dialogue) (dialogues.elementAt(dialogueIndex));
         // The page rises until it fills the space below the window (height - 140) or, on short
         // screens, until all its lines are visible. For example, with a height of 208 and three
         // 16 px lines, the limit is max(68, 48) = 68, which puts the top line at y 140, just
         // under the window.
         if (textOffset < Math.max(height - 140,lineHeight*current.lines.length))
            textOffset++;
         else if (!lineComplete)
         {
            lineComplete = true;
            pauseStart = System.currentTimeMillis();
         }
      }
      // Turning the page is done through keyPressed with key 5. The first call after the pause
      // starts is the one that advances, because lineComplete is already true.
      if (lineComplete && 
          (System.currentTimeMillis() - pauseStart > 3000))
         keyPressed(Canvas.KEY_NUM5);
   }     
   
   public final void keyPressed(int keyCode)
   {
      // directional keys, fire and 2/4/5/6/8 advance the dialogue
      boolean next = false;
      // Directional game actions and fire count as 'next', and so do the number keys 2, 4, 5, 6
      // and 8 below.
      switch(getGameAction(keyCode))
      {
      case Canvas.FIRE:
      case Canvas.UP:
      case Canvas.RIGHT:
      case Canvas.DOWN:
      case Canvas.LEFT:
         next = true;
         break;
      default:
         break;
      }
      switch (keyCode)
      {
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
      case Canvas.KEY_NUM5:
         next = true;
         break;
      default:
         break;
      }
      if (next)
      {
         if (dialogueIndex < dialogues.size())
         {
            // A press while the page is still scrolling only snaps it to its resting place and
            // starts the three-second pause; a second press turns the page.
            if (!lineComplete)
            {
               Dialogue d = (Dialogue) dialogues.elementAt(dialogueIndex);
               textOffset = Math.max(height - 140, lineHeight * d.lines.length);
               lineComplete = true;
               pauseStart = System.currentTimeMillis();
               return;
            }
            // Delays are counted in page turns, not frames.
            for (int i = 0; i < 3; i++)
               if (spriteDelay[i] > 0)
                  spriteDelay[i]--;
            lineComplete = false;
            // The next page starts below the bottom edge and scrolls in.
            textOffset = 0;
            dialogueIndex++;
            // Passing the last page only sets the flag; the music stops and the game is told on
            // the next paint, which the pending timer task triggers.
            if (dialogueIndex >= dialogues.size())
               finished = true;
         }
         else
            finished = true;
         return;
      }
   }

   /**
    * Skipping works like finishing: the scene ends on the next timer-driven paint.
    */
   public final void commandAction(Command c, Displayable s)
   {
      if (c == skipCommand)
         finished = true;
   }
}
