/*
 * Loads an animated figure from a .cha resource and drives it from four pose values. update eases
 * each pose value toward its target and adds a random nudge. Once the timed animation runs out,
 * update picks a new animation id from the shared state table, and play and selectAnim map that id
 * to one of the file's animation entries. paint lazily loads the part images, applies the default
 * entry and then the current one to choose a frame row per part, adds timed jitter and mirroring,
 * and draws each part clipped to the bounds from setBounds; with no bounds set both are 0 and
 * nothing is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Character {
   /**
    * Set by loadFrames when a figure with keepLoaded loads its images, and handed to
    * GameState.hasReclaimable when memory is short.
    */
   public static Character active;
   public boolean keepLoaded;
   public boolean clampBottom;
   public String resourceName;
   public byte animId;
   public int frameIndex;
   /**
    * Four pose targets; adjustPose keeps each within -50..50, and update eases poseValue toward
    * target times 200.
    */
   public byte[] poseTarget;
   private byte[] poseBase;
   /**
    * Working pose on a -10000..10000 scale.
    */
   private int[] poseValue;
   /**
    * One-update nudges added in update; after each update exactly one random slot is set to 200
    * and the rest to 0.
    */
   private int[] poseOffset;
   /**
    * Read by the first constructor and shared by every figure.
    */
   private static byte[] stateTable;
   /**
    * 0 asks update to pick a new animation, a positive value is a GameState.now() deadline, and a
    * negative value holds the current animation, since update only clears a positive timeout.
    */
   private long timeout;
   public boolean playing;
   private int[] outputPose;
   private int baseX;
   private int baseY;
   public int frameWidth;
   public int frameHeight;
   public int totalPixels;
   private int boundTop;
   private int boundBottom;
   private int offsetX;
   private int offsetY;
   /**
    * When the next jitter offset is drawn; set by selectAnim and paint.
    */
   private long frameDeadline;
   public boolean mirrored;
   public long nextMirrorTime;
   private short originX;
   private short originY;
   private short targetX;
   // How far above the figure's top its thought bubbles start.
   public short bubbleLift;
   public Image[] frames;
   /**
    * Five shorts per part: x, y, row height, current frame row (negative hides the part) and the
    * multiplier applied to the jitter offsets.
    */
   private short[] frameData;
   /**
    * Animation entries in file order; the last entry is the default, applied under every other in
    * paint.
    */
   private byte[] animData;
   private short[] animOffsets;
   private int animCount;
   private int currentAnim;

   public Character(String name) {
      if (stateTable == null) {
         stateTable = ResourceFile.open((byte)18).readAll();
      }
      this.resourceName = name + ".cha";
      this.poseTarget = new byte[4];
      this.poseBase = new byte[4];
      this.poseValue = new int[4];
      this.poseOffset = new int[4];
      // load runs here, so origin, part layout and animations exist before any image is loaded.
      this.load();
   }

   public final void reset() {
      this.animId = 0;
      this.frameIndex = 0;
      this.timeout = 0;
      this.playing = false;
      int index = 0;
      while (index < 4) {
         this.poseTarget[index] = this.poseBase[index];
         // Pose values run at 200 times the target, so a target of 50 maps to 10000, the value
         // limit.
         this.poseValue[index] = this.poseTarget[index] * 200;
         ++index;
      }
      this.clearOffsets();
   }

   /**
    * Reads four min/max byte pairs, clamps each target into its pair and makes the result the base
    * that reset returns to, e.g. a target of 60 with limits -20 and 30 becomes 30.
    */
   public final void readPoseLimits(ResourceFile resourceFile) {
      byte[] pose = new byte[8];
      for(int i = 0; i < pose.length; ++i) {
         pose[i] = resourceFile.readByte();
      }

      int p = 0;
      int j = 0;
      while(p < 4) {
         final int min = j;
         final int max = j + 1;
         if (this.poseTarget[p] < pose[min]) {
            this.poseTarget[p] = pose[min];
         } else if (this.poseTarget[p] > pose[max]) {
            this.poseTarget[p] = pose[max];
         }

         this.poseBase[p] = this.poseTarget[p];
         ++p;
         j += 2;
      }

   }

   public final void playJittered(byte anim, int duration) {
      // Only positive durations are jittered, and the result is kept at least 1 so it stays a
      // timed deadline rather than becoming 0 or a hold.
      if (duration >= 1 && (duration+= GameState.randomInt(-1000, 1000)) < 1) {
         duration = 1;
      }
      this.play(anim, duration);
   }

   public final void play(byte anim, int duration) {
      // -1 leaves the animation as it is and only clears the timeout, so the next update picks
      // afresh.
      if (anim == -1) {
         this.timeout = 0;
         return;
      }
      if (duration < 1) {
         this.timeout = duration;
      } else {
         this.timeout = GameState.now() + (long)duration;
      }
      this.animId = anim;
      this.frameIndex = 0;
      this.selectAnim(this.animId, this.frameIndex);
   }

   public final void clearOffsets() {
      int index = 0;
      while (index < 4) {
         this.poseOffset[index] = 0;
         ++index;
      }
   }

   public final void update() {
      if (this.outputPose == null) {
         this.outputPose = new int[4];
      }
      for (int index = 0; index < 4; ++index) {
         this.outputPose[index] = this.poseValue[index] + this.poseOffset[index];
         if (this.outputPose[index] > 10000) {
            this.outputPose[index] = 10000;
            continue;
         }
         if (this.outputPose[index] >= -10000) continue;
         this.outputPose[index] = -10000;
      }
      // Triples are tested in order and the first match wins; with none, animation 0 is played.
      if (this.timeout == 0L) {
         // state table entries: animation, pose index, threshold (negative means below)
         byte anim = 0;
         int value = 0;
         for (int entry = 0; entry < Character.stateTable.length; entry += 3) {
            value = this.outputPose[Character.stateTable[entry + 1]];
            int threshold = Character.stateTable[entry + 2] * 1000;
            // A negative threshold flips both sides, so the test becomes pose value at or below
            // the threshold, e.g. -3 matches values of -3000 and lower.
            if (threshold < 0) {
               threshold = -threshold;
               value = -value;
            }
            if (value >= threshold) {
               anim = Character.stateTable[entry];
               break;
            }
         }
         // About five seconds before update chooses again.
         this.playJittered(anim, 5000);
         // Set after play, which already called selectAnim with frame 0; holds the last value
         // tested, negated for a negative threshold, or 0 with an empty table.
         this.frameIndex = value;
      }
      if (this.timeout > 0L && GameState.now() >= this.timeout) {
         this.timeout = 0L;
      }
      for (int index = 0; index < 4; ++index) {
         // Moves one eighth of the gap per update, e.g. target 10 (2000) from 0 steps by 250; the
         // arithmetic shift rounds negative steps toward minus infinity.
         int step = this.poseTarget[index] * 200 - this.poseValue[index] >> 3;
         this.poseValue[index]+= step;
      }
      this.clearOffsets();
      // This nudge only takes effect in the next update's outputPose.
      this.poseOffset[GameState.randomInt(0, 3)] = 200;
   }

   /**
    * Clearing the timeout makes the next update re-evaluate the state table right after the pose
    * changes.
    */
   public final void adjustPose(byte index, byte amount) {
      if (amount == 0) {
         return;
      }
      this.timeout = 0L;
      int value = this.poseTarget[index] + amount;
      if (value > 50) {
         value = 50;
      } else if (value < -50) {
         value = -50;
      }
      this.poseTarget[index] = (byte)value;
      // The value jumps by a thousand per unit at once, while the target change is eased in over
      // later updates.
      value = this.poseValue[index] + amount * 1000;
      if (value > 10000) {
         value = 10000;
      } else if (value < -10000) {
         value = -10000;
      }
      this.poseValue[index] = value;
   }

   public final void draw(Graphics graphics) {
      this.paint(graphics, true);
   }

   public final int getRight() {
      return this.baseX + this.frameWidth;
   }

   public final int getLeft() {
      return this.baseX + this.originX;
   }

   public final int getTop() {
      return this.baseY + this.originY;
   }

   public final int getTargetX() {
      // Mirrors the target point about the origin so it sits left of the origin when the figure's
      // origin is in the left screen half and right of it otherwise, e.g. originX 20, targetX 5 in
      // the right half gives 35.
      boolean onLeft = this.baseX + this.originX < GameCanvas.screenWidth >> 1;
      boolean targetLeft = this.targetX < this.originX;
      int x = this.targetX;
      if (onLeft != targetLeft) {
         x = (this.originX << 1) - x;
      }
      return this.baseX + x;
   }

   public final int getCenterX() {
      return this.getTargetX() + this.getLeft() >> 1;
   }

   public final void applyAnim(int anim) {
      // Skips the 17-byte header; the first list applies always and the second only while
      // mirrored, each pair naming a part and the frame row to show.
      int pos = this.animOffsets[anim] + 17;
      int count = this.animData[pos++];
      while (count > 0) {
         byte part = this.animData[pos];
         byte value = this.animData[pos + 1];
         this.frameData[5 * part + 3] = value;
         --count;
         pos += 2;
      }
      if (this.mirrored) {
         count = this.animData[pos++];
         while (count > 0) {
            this.frameData[5 * this.animData[pos] + 3] = this.animData[pos + 1];
            --count;
            pos+=2;
         }
      }
   }

   public final void load() {
      // Already loaded data is kept, so reloading only happens for a new Character.
      if (this.frameData != null) {
         return;
      }
      ResourceFile resourceFile = new ResourceFile(this.resourceName, true);
      this.originX = resourceFile.readShort();
      this.originY = resourceFile.readShort();
      this.targetX = resourceFile.readShort();
      this.bubbleLift = resourceFile.readShort();
      int partCount = resourceFile.readByte();
      this.frameData = new short[5 * partCount];
      this.totalPixels = 0;
      int index = 0;
      // Each part record is read from where the previous part's data ended, so the records form a
      // chain.
      while (index < partCount) {
         resourceFile.readByte();
         short dataOffset = resourceFile.readShort();
         int partStart = resourceFile.readInt();
         resourceFile.seek(partStart + 18);
         short width = resourceFile.readWord();
         resourceFile.readWord();
         short height = resourceFile.readWord();
         // The first part sets the figure's width and height used by getRight and setBounds.
         if (index == 0) {
            this.frameWidth = width;
            this.frameHeight = height;
         }
         this.totalPixels+= width * height;
         resourceFile.seek(partStart + dataOffset);
         this.frameData[5 * index + 0] = resourceFile.readShort();
         this.frameData[5 * index + 1] = resourceFile.readShort();
         this.frameData[5 * index + 2] = resourceFile.readShort();
         this.frameData[5 * index + 3] = resourceFile.readShort();
         this.frameData[5 * index + 4] = (short)resourceFile.readByte();
         ++index;
      }
      // One more entry than the stored count, the last being the default entry.
      this.animCount = 1 + resourceFile.readByte();
      this.animOffsets = new short[this.animCount];
      this.animData = resourceFile.readAll();
      index = 0;
      short offset = 0;
      // each entry: 17 header bytes, then two counted lists of byte pairs
      while (index < this.animCount) {
         this.animOffsets[index] = offset;
         offset = (short)(offset + 17);
         offset = (short)(offset + 1 + (this.animData[offset] << 1));
         offset = (short)(offset + 1 + (this.animData[offset] << 1));
         ++index;
      }
      this.currentAnim = this.animCount - 1;
   }

   public final void loadFrames(boolean force) {
      if (this.frames != null) {
         return;
      }
      // Asks for two bytes per pixel of all parts; without force a short-memory load is skipped
      // and paint retries with force.
      boolean lowMemory = !GameState.hasFreeMemory(this.totalPixels << 1);
      if (lowMemory && !force) {
         return;
      }
      if (this.keepLoaded) {
         active = this;
      }
      if (lowMemory) {
         GameState.instance.hasReclaimable(active);
      }
      ResourceFile resourceFile = new ResourceFile(this.resourceName, true);
      resourceFile.seek(resourceFile.readInt() + 8);
      // The image count comes from the file and must not exceed the part count, as paint indexes
      // frameData by image index.
      int count = resourceFile.readByte();
      this.frames = new Image[count];
      int index = 0;
      while (index < count) {
         resourceFile.readByte();
         this.frames[index] = resourceFile.readImage(resourceFile.readShort());
         resourceFile.seek(resourceFile.readInt() + 9);
         ++index;
      }
   }

   /**
    * Only images are dropped; layout and animation data stay, so loadFrames can load them again.
    */
   public final boolean unloadFrames() {
      boolean loaded = this.frames != null;
      this.frames = null;
      return loaded;
   }

   public final void setBounds(int x, int top, int bottom) {
      this.boundTop = top;
      this.boundBottom = bottom;
      this.baseX = x - this.originX;
      // Places the origin at x and at the middle of top..bottom; with clampBottom a figure ending
      // above bottom is pushed down, e.g. top 0, bottom 100, originY 20, height 60 gives 30 and
      // then 40.
      this.baseY = (top + bottom >> 1) - this.originY;
      if (this.clampBottom && this.baseY + this.frameHeight < bottom) {
         this.baseY = bottom - this.frameHeight;
      }
   }

   public final void selectAnim(int anim, int frame) {
      int previous = this.currentAnim;
      this.currentAnim = this.animCount - 1;
      int index = 0;
      // The default entry is skipped; the last entry matching the id with a minimum frame at or
      // below frame wins.
      while (index < this.animCount - 1) {
         if (anim == this.animData[this.animOffsets[index] + 1] && frame >= this.animData[this.animOffsets[index] + 2]) {
            this.currentAnim = index;
         }
         ++index;
      }
      if (this.currentAnim != previous) {
         // A two-byte little-endian delay, whose high byte is signed, sets the first jitter time
         // only when the entry changes.
         this.frameDeadline = GameState.now() + (long)(this.animData[this.animOffsets[this.currentAnim] + 3] & 255) + (long)(this.animData[this.animOffsets[this.currentAnim] + 3 + 1] << 8);
      }
      this.offsetX = 0;
      this.offsetY = 0;
   }

   public final void paint(Graphics graphics, boolean animate) {
      this.loadFrames(true);
      long now = GameState.now();
      // A still paint cancels mirroring and leaves all timers alone; the default entry gets no
      // jitter or mirroring either.
      if (!animate) {
         this.mirrored = false;
      } else if (this.currentAnim != this.animCount - 1) {
         int minDelay;
         int maxDelay;
         short base = this.animOffsets[this.currentAnim];
         if (now > this.frameDeadline) {
            // Bytes 3..6 hold the min and max delay, 7..10 the x and y jitter ranges.
            minDelay = (this.animData[base + 3] & 255) + (this.animData[base + 3 + 1] << 8);
            maxDelay = (this.animData[base + 5] & 255) + (this.animData[base + 5 + 1] << 8);
            this.offsetX = GameState.randomInt(this.animData[base + 7], this.animData[base + 9]);
            this.offsetY = GameState.randomInt(this.animData[base + 8], this.animData[base + 10]);
            this.frameDeadline = now + (long)GameState.randomInt(minDelay, maxDelay);
         }
         if (now > this.nextMirrorTime) {
            int mirroredTime;
            mirroredTime = (this.animData[base + 15] & 255) + (this.animData[base + 15 + 1] << 8);
            minDelay = (this.animData[base + 11] & 255) + (this.animData[base + 11 + 1] << 8);
            maxDelay = (this.animData[base + 13] & 255) + (this.animData[base + 13 + 1] << 8);
            // Mirroring lasts the fixed time in bytes 15..16, and the pause before the next one is
            // random between bytes 11..14.
            this.mirrored = !this.mirrored;
            this.nextMirrorTime = now + (long)(this.mirrored ? mirroredTime : GameState.randomInt(minDelay, maxDelay));
         }
      }
      // The default entry goes first so the current entry overrides only the parts it lists.
      this.applyAnim(this.animCount - 1);
      this.applyAnim(this.currentAnim);
      int index = 0;
      while (index < this.frames.length) {
         int frame = this.frameData[5 * index + 3];
         short height = this.frameData[5 * index + 2];
         Image image = this.frames[index];
         if (frame >= 0) {
            int bottom;
            int x = this.baseX + this.frameData[5 * index + 0] + this.offsetX * this.frameData[5 * index + 4];
            int top = this.baseY + this.frameData[5 * index + 1] + this.offsetY * this.frameData[5 * index + 4];
            int end = top + height;
            // Each part image is a vertical strip of rows; frame row 2 with height 30 draws the
            // image 60 higher so that row lands in the clip.
            int imageY = top - height * frame;
            if (top < this.boundTop) {
               top = this.boundTop;
            }
            if ((bottom = end) > this.boundBottom) {
               bottom = this.boundBottom;
            }
            if (bottom > top) {
               graphics.setClip(x, top, image.getWidth(), bottom - top);
               graphics.drawImage(image, x, imageY, Graphics.TOP | Graphics.LEFT);
            }
         }
         ++index;
      }
      // Restores the full-screen clip for whatever draws next.
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }
}
