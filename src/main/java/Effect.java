/*
 * Draws short timed effects chosen by a type letter: a ring of sprites spinning round a point,
 * drifting particles, a three-frame burst, an image splitting apart, and three falling copies of
 * an image. Each draw is one of two passes; the pass with front false advances the clock and the
 * front pass reuses its elapsed time, so if only front passes ran, elapsed would stay 0. pause and
 * the next draw shift the start time so a paused span does not count. draw returns false once the
 * type's duration is over, and always for an unknown type.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect {
   private Image image;
   private static Image frameSheet;
   private byte type;
   private int posX;
   private int posY;
   private int radius;
   private int elapsed;
   private long startTime;
   private long pausedAt;
   // x, y, width and height of each frame in the frame sheet
   public static final byte[] frameRects = {0, 11, 6, 6, 9, 0, 12, 12, 21, 0, 18, 17, 0, 0, 9, 9, 6, 12, 5, 5, 11, 12, 7, 9};

   public final void pause() {
      this.pausedAt = GameState.now();
   }

   /**
    * The first char of kind picks the type, but a 'p' as the third char forces type 'H'. kind needs
    * at least three chars or charAt throws. Types 'd' and 'h' load no image and draw only sheet
    * frames.
    */
   public Effect(String kind, int x, int y, int radius) {
      // The shared sheet is loaded once by whichever of the constructor or drawFrame runs first.
      if (frameSheet == null) {
         frameSheet = ResourceFile.loadImage((byte)2);
      }
      this.posX = x;
      this.radius = radius;
      this.type = (byte)kind.charAt(0);
      if (kind.charAt(2) == 'p') {
         this.type = 'H';
      }
      // An unknown type loads nothing and leaves posY at 0.
      switch (this.type) {
         case 'H': {
            this.posY = y;
            this.image = ResourceFile.loadImage((byte)0);
            return;
         }
         case 'a': {
            this.posY = y;
            this.image = ResourceFile.loadImage((byte)6);
            return;
         }
         case 'd': {
            // Type 'd' is placed at half the given y.
            this.posY = y >> 1;
            return;
         }
         case 'h': {
            this.posY = y;
            return;
         }
         case 's': {
            this.posY = y;
            this.image = ResourceFile.loadImage((byte)5);
            return;
         }
      }
   }

   public final boolean draw(Graphics g, boolean front) {
      // Moves the start time forward by the paused span before elapsed is computed.
      if (this.pausedAt != 0L) {
         this.startTime+=GameState.now() - this.pausedAt;
         this.pausedAt = 0L;
      }
      if (!front) {
         long now = GameState.now();
         // The first back pass starts the clock at elapsed 0.
         if (this.startTime == 0L) {
            this.startTime = now;
            this.elapsed = 0;
         } else {
            this.elapsed = (int)(now - this.startTime);
         }
      }
      boolean alive = false;
      switch (this.type) {
         case 'd': {
            if (this.elapsed >= 4000) {
               break;
            }
            // Seven sprites, 360/7 degrees apart, turn three full circles over 4000 ms, e.g.
            // rotation 540 at 2000 ms.
            int rotation = 1080 * this.elapsed / 4000;
            int seed = 5;
            int index = 0;
            while (index < 7) {
               // linear congruential generator with a fixed seed
               seed = seed * 1103515245 + 12345;
               // The fixed seed gives each sprite the same wobble every frame, between -radius/8
               // and radius/8; radius must be at least 4 or the modulus is by zero.
               int wobble = (seed >> 16 & 0x7FFF) % (this.radius >> 2) - (this.radius >> 3);
               int angle = (rotation + 360 * index / 7) % 360;
               if (angle < 0) {
                  angle+=360;
               }
               // Back passes draw angles below 180 and front passes the rest, so the ring passes
               // behind and in front of what is drawn between the passes.
               if (!(front && angle >= 180 || !front && angle < 180)) {
                  ++index;
                  continue;
               }
               // Shifting right by 14 scales the sinDegrees result back down to pixels.
               int x = this.posX + ((this.radius >> 2) * GameState.sinDegrees(angle + 90) >> 14);
               int y = this.posY + (wobble * GameState.sinDegrees(angle) >> 14);
               Effect.drawFrame(g, x, y, 3);
               ++index;
            }
            alive = true;
            break;
         }
         case 'h': {
            if (this.elapsed >= 4000) {
               break;
            }
            // Falls from screenHeight to -screenHeight over the duration, e.g. 160 at 1000 ms on a
            // 320-pixel screen.
            int rise = GameCanvas.screenHeight - this.elapsed * (GameCanvas.screenHeight << 1) / 4000;
            int sway = GameCanvas.screenWidth >> 3;
            int phase = (this.elapsed << 10) / 4000;
            int count = 4;
            int seed = 5;
            // Fixed seeds, 4 particles behind and 12 in front, make each particle repeat its path
            // every frame.
            if (front) {
               count = 12;
               seed = 1;
            }
            int index = 0;
            while (index < count) {
               int first = seed * 1103515245 + 12345;
               int startX = (first >> 16 & 0x7FFF) % GameCanvas.screenWidth;
               seed = first * 1103515245 + 12345;
               int random = seed >> 16 & 0x7FFF;
               int startY = random % GameCanvas.screenHeight;
               // Parses as (startX + random % screenWidth) >> 1, the midpoint of two random x
               // values.
               int midX = startX + random % GameCanvas.screenWidth >> 1;
               int x = midX + (GameState.sinDegrees(phase + random) * sway >> 14);
               // Each particle moves 6/8 to 13/8 of rise, so speeds differ.
               int y = startY + (rise * (6 + (random & 7)) >> 3);
               // Cycles frames 0..2 every 500 ms, offset per particle.
               int frame = (random + this.elapsed) / 500 % 3;
               if (frame < 0) {
                  frame+=3;
               }
               Effect.drawFrame(g, x, y, frame);
               ++index;
            }
            alive = true;
            break;
         }
         case 's': {
            if (this.elapsed >= 500) {
               break;
            }
            if (front) {
               int width = this.image.getWidth();
               int frameHeight = this.image.getHeight() / 3;
               // Steps through three stacked frames, e.g. elapsed 250 gives 3 * 250 / 500 = 1
               // frame height down the image, so the image is drawn that far up behind the clip.
               int frameTop = this.elapsed * 3 / 500 * frameHeight;
               g.setClip(this.posX - (width >> 1), this.posY - (frameHeight >> 1), width, frameHeight);
               g.drawImage(this.image, this.posX - (width >> 1), this.posY - (frameHeight >> 1) - frameTop, Graphics.TOP | Graphics.LEFT);
            }
            alive = true;
            break;
         }
         case 'a': {
            if (this.elapsed >= 1000) {
               break;
            }
            if (!front) {
               int halfWidth = this.image.getWidth() >> 1;
               int height = this.image.getHeight();
               int remaining = 1000 - this.elapsed;
               // The halves slide out with easing: for halfWidth 20 the offset starts at 10 and
               // ends at 30 after 1000 ms.
               int offset = (halfWidth * 3 >> 1) - remaining * remaining * halfWidth / 1000000;
               g.setClip(this.posX - offset - (halfWidth >> 1), this.posY - (height >> 1), halfWidth, height);
               g.drawImage(this.image, this.posX - offset - (halfWidth >> 1), this.posY - (height >> 1), Graphics.TOP | Graphics.LEFT);
               int rightX = this.posX + offset - (halfWidth >> 1);
               g.setClip(rightX, this.posY - (height >> 1), halfWidth, height);
               // Drawn halfWidth to the left so the clip shows the right half of the image.
               g.drawImage(this.image, rightX - halfWidth, this.posY - (height >> 1), Graphics.TOP | Graphics.LEFT);
            }
            alive = true;
            break;
         }
         case 'H': {
            if (this.elapsed >= 2000) {
               break;
            }
            if (front) {
               int height = this.image.getHeight();
               int fallDistance = height + GameCanvas.screenHeight;
               // Side copies spread linearly to a quarter of the fall distance at 2000 ms.
               int spread = this.elapsed * (fallDistance >> 2) / 2000;
               int centerX = GameCanvas.screenWidth >> 1;
               // Quadratic in time, so the fall speeds up, reaching image height plus screen
               // height at 2000 ms.
               int y = this.elapsed * this.elapsed * fallDistance / 4000000;
               g.drawImage(this.image, centerX, y, Graphics.HCENTER | Graphics.VCENTER);
               g.drawImage(this.image, centerX - spread, y - spread, Graphics.HCENTER | Graphics.VCENTER);
               g.drawImage(this.image, centerX + spread, y - spread, Graphics.HCENTER | Graphics.VCENTER);
            }
            alive = true;
            break;
         }
      }
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      return alive;
   }

   public static final void drawFrame(Graphics g, int centerX, int centerY, int frame) {
      if (frameSheet == null) {
         frameSheet = ResourceFile.loadImage((byte)2);
      }
      // e.g. frame 3 reads bytes 12..15, a 9 by 9 rect at 0,0, drawn with its corner at center
      // minus 4.
      int fx = Effect.frameRects[frame << 2];
      int fy = Effect.frameRects[(frame << 2) + 1];
      int fw = Effect.frameRects[(frame << 2) + 2];
      int fh = Effect.frameRects[(frame << 2) + 3];
      g.drawRegion(frameSheet, fx, fy, fw, fh, 0, centerX - (fw >> 1), centerY - (fh >> 1), Graphics.TOP | Graphics.LEFT);
   }
}
