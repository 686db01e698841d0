/*
 * Full-screen canvas that pages through three fixed help texts: goals, controls and multiplayer.
 * pageIndex picks the page, key presses move it back or forward, and paint returns to the owner's
 * main menu once the index passes the last page.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends Canvas {
    private Epos owner;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int pageIndex = 0;
    private int lineHeight = 0;
    private final String[] goalTexts = {
        "Hoàn thành 1 màn chơi", "Yêu cầu:", "- Tìm đủ số "
        + "\"chìa khóa\"", "- Mở cổng chuyển màn",
        "Các chìa khóa được để khắp nơi", "bạn phải nhặt tất cả lại để", "Mở cánh cổng chuyển màn",
        "chơi và đi vào để kết thúc.",
    };
    private final String[] controlTexts = {
        "Phím điều khiển", "2/8 - Di chuyển Lên/Xuống", "4/6 - Di chuyển Trái/Phải", "5   - Chiến đấu", "*   - Mở bản đồ",
        "# - Hiện trạng các người chơi", "________________________",
    };
    
    private final String[] multiplayerTexts = {
        "Nhiều người chơi", "Yêu cầu tất cả người chơi ", "phải mở BlueTooth và kết nối ", "với nhau.", "Lưu ý: phải tạo Servers trước",
        ".......................................", "Việt hóa: Example Translator", "....:: Demo Group ::....",
    };

    public HelpScreen(Epos owner) {
      super();
      this.owner = owner;
      setFullScreenMode(true);
      try {
        // The screen dimensions are read after this short pause; sizeChanged updates them if the
        // display later changes.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // do nothing
      }
      screenWidth = getWidth();
      screenHeight = getHeight();
      lineHeight = font.getHeight();
    }

    public final void paint(Graphics g) {
        int y = lineHeight;
        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Index 3 is one past the last page, so the screen is cleared to black before control goes
        // back to the main menu.
        if (pageIndex >= 3) {
            owner.gotoMainMenu();
            return;
        }
        String[] lines = goalTexts;
        if (pageIndex == 1) {
            lines = controlTexts;
        } else if (pageIndex == 2) {
            lines = multiplayerTexts;
        }
        g.setColor(0xFF8000);
        // The first line is a centred title: with a 176-pixel screen and an 80-pixel string, x =
        // (176 - 80) >> 1 = 48. Anchor 0 is treated as top-left.
        g.drawString(lines[0], (screenWidth - font.stringWidth(lines[0])) >> 1, y, 0);
        y += lineHeight;
        g.setColor(0xFFFFFF);
        for (int i = 1; i < lines.length; i++) {
            // Body lines are left-aligned without wrapping, so text wider than the screen is cut
            // off.
            g.drawString(lines[i], 0, y, 0);
            y += lineHeight;
        }
    }

    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    public final void keyPressed(int k) {
        // Only 2, 4, UP and LEFT go back, and never below page 0. Every other key, including 6 and
        // 8, advances, so a key press on the last page leads to the main menu at the next paint.
        if (k == Canvas.KEY_NUM4 || k == Canvas.KEY_NUM2 || getGameAction(k) == Canvas.UP || getGameAction(k) == Canvas.LEFT) {
            if (pageIndex > 0) {
                pageIndex--;
            }
        } else {
            pageIndex++;
        }
        repaint();
    }
}
