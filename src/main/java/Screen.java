import javax.microedition.lcdui.Graphics;

/**
 * Base for screens that draw themselves and take pointer input.
 */
public abstract class Screen {
   public abstract boolean draw(Graphics g);

   public abstract void onPointer(int x, int y);
}
