/*
 * Animates a sprite in one of two modes. In sprite mode, frames are strips cut from loaded images
 * and drawn through the platform Sprite. In static mode, frames are palette-indexed byte arrays
 * drawn by the canvas's tile routines. load parses a resource stream into frame data and sequence
 * tables, and loads any images only after parsing ends. update walks the current sequence by
 * elapsed time and pushes each step's image, frame, offset and flip into the sprite. The copy
 * constructor and copyFrom assign array references, so copies share frames, palettes and sequences
 * with their source.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite extends Sprite {
  /**
   * In static mode frameIndex follows the frame number. In sprite mode it is the image index set
   * by showFrame. currentFrame picks pixelData and the per-frame palette in static mode.
   */
  int frameIndex, currentFrame, // Текущий фрейм

  /** Размеры фреймов */
                   frameWidths[], frameHeights[], frameColumns[],
    offsetX, offsetY;
  Image frameImages[];
  /**
   * Общая палитра кадров (ARGB)
   */
  public int[] palette;
  /**
   * Исходная общая палитра
   */
  public int[] defaultPalette;
  /**
   * Массив палитр для фреймов с разными палитрами
   */
  public int [][] framePalettes;
  /**
   * Массив кадров экранной анимации
   */
  public byte[][] pixelData;
  /**
   * Fixed point with 256 meaning 1.0, since the drawn size is w*scale>>8. A value of 128 draws a
   * 40-pixel frame as 20 pixels.
   */
  int scale = 256;

  boolean mirrored,
  /**
   * Отражение по вертикали
   */
          flipped,
  /** Кадры рисуются из пиксельных данных, а не через Sprite */
  staticFrame;
  /** Используется ли общая палитра всех фреймов экранных анимаций */
  public boolean sharedPalette;

  public boolean compact4bit[];
  /** Канва, через которую рисуются статические кадры */
  BubbleBoostCanvas level;

  /**
   * Kept here so copyFrom and the static-frame overlap test can read the rectangle back.
   */
  int collisionX, collisionY, collisionWidth, collisionHeight;

  /**
   * Starts as an empty array so the copy constructor's length check works on sprites that have no
   * sequences. The sequence tables are parallel and indexed by sequence, then by step.
   */
  boolean loopFlags[] = new boolean[0], mirrorFlags[][], flipFlags[][];
  byte[][] sequenceFrames;
  short[][] frameNumbers, xOffsets, yOffsets, durations;

  /**
   * elapsed holds the time passed to update that has not yet been consumed by the current step's
   * duration.
   */
  int sequence, sequenceIndex, elapsed;

  void initialize() {}

  /**
   * Builds one strip whose column count is image width divided by frame width. For example, a
   * 96-pixel image with 32-pixel frames gives 3 columns.
   */
  public void defineFrames(Image sourceImage, int frameWidth, int frameHeight) {
    allocateFrames(1);
    setFrameData(0, sourceImage, frameWidth, sourceImage.getWidth() / frameWidth, frameHeight);
  }

  /**
   * The collision rectangle is reapplied only when both its width and height are nonzero.
   * Position, offsets, flips and sequences are not copied here.
   */
  public void copyFrom(AnimatedSprite src) {
    frameImages = src.frameImages;
    frameWidths = src.frameWidths;
    frameHeights = src.frameHeights;
    frameColumns = src.frameColumns;
    if (src.collisionWidth != 0 && src.collisionHeight != 0) {
      defineCollisionRectangle(src.collisionX, src.collisionY, src.collisionWidth, src.collisionHeight);
    }
    palette = src.palette;
    defaultPalette = src.defaultPalette;
    framePalettes = src.framePalettes;
    pixelData = src.pixelData;
    scale = src.scale;
    staticFrame = src.staticFrame;
    sharedPalette = src.sharedPalette;
    compact4bit = src.compact4bit;
    level = src.level;
  }

  /**
   * Must run before setFrameData, because it replaces all four arrays that setFrameData writes
   * into.
   */
  protected void allocateFrames(int count) {
    frameImages = new Image[count];
    frameWidths = new int[count];
    frameHeights = new int[count];
    frameColumns = new int[count];
  }

  /**
   * Also makes this image the Sprite's current image, so after several calls the last one is shown
   * until showFrame switches.
   */
  protected void setFrameData(int index, Image image, int width, int columns, int height) {
    super.setImage(image, width, height);
    frameImages[index] = image;
    frameWidths[index] = width;
    frameHeights[index] = height;
    frameColumns[index] = columns;
  }
  /**
   * Активный фрейм экранной анимации
   */
  public void setFrame(int frame) {
    currentFrame = frame;
    // In sprite mode the number selects a frame inside the image currently set on Sprite. In
    // static mode it redirects getFrameWidth and getFrameHeight to this frame's size.
    if (!staticFrame) {
      super.setFrame(frame);
    } else {
      frameIndex = frame;
    }
  }
  /**
   * Returns the width of the image strip, not the frame number, in sprite mode.
   */
  public int getFrameWidth() {
    return frameWidths[frameIndex];
  }

  public int getFrameHeight() {
    return frameHeights[frameIndex];
  }
  /**
   * Выброс экранного кадра на экран
   */
  public synchronized void paintAt(BubbleBoostCanvas level, Graphics g, int x, int y) {
    if (!isVisible()) {
      return;
    }
    // Экранный рендеринг
    int clipx = g.getClipX(),
        clipy = g.getClipY(),
        clipwidth = g.getClipWidth(),
        clipheight = g.getClipHeight(),
        realx = x + getX() + offsetX,
        realy = y + getY() + offsetY;

    // Computes the drawn rectangle rx1..rx2 and ry1..ry2 (end exclusive) and intersects it with
    // the clip. For example, realx 10, wo 20 and a clip of 0..25 give rx1 10 and rx2 25, so only
    // that slice is drawn. An empty intersection draws nothing.
    if (staticFrame) {
      int w = frameWidths[currentFrame], h = frameHeights[currentFrame],
          wo = w * scale >> 8,
          ho = h * scale >> 8, rx1, ry1, rx2, ry2;
      rx1 = realx;
      ry1 = realy;
      rx2 = realx + wo;
      ry2 = realy + ho;
      int clipx2 = clipx + clipwidth, clipy2 = clipy + clipheight;
      if (rx1 < clipx) {
        rx1 = clipx;
      }
      if (ry1 < clipy) {
        ry1 = clipy;
      }
      if (rx2 > clipx2) {
        rx2 = clipx2;
      }
      if (ry2 > clipy2) {
        ry2 = clipy2;
      }
      if (rx1 >= rx2 || ry1 >= ry2) {
        return;
      } else if (scale == 256) {
        // With a shared palette, compact4bit[0] and palette apply to every frame; otherwise the
        // frame's own flag and palette are used.
        level.drawTile(g, pixelData[currentFrame],
            compact4bit[sharedPalette ? 0 : currentFrame], w, h, (sharedPalette ? palette : framePalettes[currentFrame]),
            realx, realy, mirrored, flipped, rx1, ry1, rx2, ry2);
      } else {
        // wo and ho are passed as the target size so the routine stretches w by h pixels onto
        // them.
        level.drawScaledTile(g, pixelData[currentFrame], compact4bit[sharedPalette ? 0 : currentFrame],  w, h,
            // Вот она, экранная палитра
            (sharedPalette ? palette : framePalettes[currentFrame]),
           realx, realy, wo, ho, mirrored, flipped, rx1, ry1, rx2, ry2);
      }
    } else {
      // Moves the sprite to the offset position only for the draw and then restores it, so getX
      // and getY keep the logical position. Synchronization keeps update from interleaving with
      // this.
      int ox = getX(), oy = getY();
      setPosition(realx, realy);
      super.paint(g); // Вот он, спрайтовый рендеринг!
      setPosition(ox, oy);
    }
  }

  /**
   * Ignored in static mode, where frames are not images.
   */
  void showFrame(int index) {
    if (!staticFrame) {
      frameIndex = index;
      super.setImage(frameImages[index], frameWidths[index], frameHeights[index]);
    }
  }

  void setOffset(int x, int y) {
    offsetX = x;
    offsetY = y;
  }

  /**
   * In static mode the flags are only stored for drawTile. In sprite mode, a horizontal flip maps
   * to TRANS_MIRROR, a vertical flip to TRANS_MIRROR_ROT180, and both to TRANS_ROT180. The
   * position is saved and restored because setTransform moves the sprite to keep its reference
   * pixel fixed.
   */
  void setFlip(boolean x, boolean y) {
    mirrored = x;
    flipped = y;
    if (staticFrame) {
    } else {
      int ox = getX(), oy = getY();
      if (x && y) {
        super.setTransform(Sprite.TRANS_ROT180);
      } else if (x) {
        super.setTransform(Sprite.TRANS_MIRROR);
      } else if (y) {
        super.setTransform(Sprite.TRANS_MIRROR_ROT180);
      } else {
        super.setTransform(Sprite.TRANS_NONE);
      }
      setPosition(ox, oy);
    }
  }
  /**
   * Each short holds four nibbles, alpha, red, green and blue, from high to low. The alpha nibble
   * is doubled and each color nibble becomes the high half of its byte, so 0xF84C becomes
   * 0xFF8040C0. A null gamePalette gives null, and a non-null palette argument is filled in place.
   */
  int[] expandPalette(int[] palette, short[] gamePalette) {
    if (gamePalette==null) {
      return null;
    }
    if (palette == null) {
      palette = new int[gamePalette.length];
    }
    for (int colorIdx = 0; colorIdx < gamePalette.length; colorIdx++) {
      short clr = gamePalette[colorIdx];
      int pixel = (clr & 0xf000) << 16;
      pixel |= (clr & 0xf000) << 12;
      pixel |= (clr & 0xf00) << 12;
      pixel |= (clr & 0xf0) << 8;
      pixel |= (clr & 0xf) << 4;
      palette[colorIdx] = pixel;
    }
    return palette;
  }
  void setStatic(boolean isStatic) throws IOException {
    staticFrame=isStatic;
  }
  void setSharedPalette(boolean shared) {
    sharedPalette=shared;
  }

  /**
   * Reads one palette first when sharedPalette is set. A count byte of 0 means 256 colors. With 16
   * or fewer colors the array gets (count<<4)+1 slots and each color is also stored at index
   * color<<4. For example, 3 colors give 49 slots with copies at 0, 16 and 32, and the other slots
   * expand to 0.
   */
  void readFrames(DataInputStream is) throws IOException {
    short[] colors;
    int colorCount=0;
    if (sharedPalette) {
      colorCount = is.readByte() & 0xff;
      if (colorCount == 0) {
        colorCount = 256;
      }
      compact4bit=new boolean[]{colorCount<=16};
      if (compact4bit[0]) {
        colors=new short[(colorCount<<4)+1];
      } else {
        colors=new short[colorCount];
      }
      for (int color=0; color<colorCount; color++) {
        colors[color]=is.readShort();
        if (compact4bit[0]) {
          colors[color<<4]=colors[color];
        }
      }
      this.defaultPalette=this.palette=expandPalette(null, colors);
    }
    // Per frame the stream holds a width byte and a height byte, a palette unless one is shared,
    // and then the pixels. Frames of 16 or fewer colors take (w+1)/2 bytes per row, so a 5 by 3
    // frame takes 9 bytes.
    int frameCount = is.readShort(), frameWidth, frameHeight;
    pixelData=new byte[frameCount][];
    if (!sharedPalette) {
      compact4bit=new boolean[frameCount];
      framePalettes=new int[frameCount][];
    }
        // Only the sizes are reallocated here; frameImages and frameColumns stay unset on this
        // path.
        frameWidths = new int[frameCount];
        frameHeights = new int[frameCount];
    for (int frameIdx=0; frameIdx < frameCount; frameIdx++) {
      frameWidth=(frameWidths[frameIdx] = is.readByte() & 0xff);
      frameHeight=(frameHeights[frameIdx] = is.readByte() & 0xff);
      if (!sharedPalette) {
        colorCount=is.readByte() & 0xff;
        if (colorCount == 0) {
          colorCount=256;
        }
        compact4bit[frameIdx]=colorCount<=16;
        if (compact4bit[frameIdx]) {
          colors=new short[(colorCount<<4)+1];
        } else {
          colors=new short[colorCount];
        }
        for (int color=0; color<colorCount; color++) {
          colors[color]=is.readShort();
          if (compact4bit[frameIdx]) {
            colors[color<<4]=colors[color];
          }
        }
        framePalettes[frameIdx]=expandPalette(null, colors);
      }
      // With a shared palette, colorCount still holds the shared count, so every frame uses the
      // same pixel packing.
      if (colorCount<=16) {
        pixelData[frameIdx]= new byte[((frameWidth+1)/2)*frameHeight];
      } else {
        pixelData[frameIdx]= new byte[frameWidth*frameHeight];
      }
      is.readFully(pixelData[frameIdx]);
    }
  }
  /** Запоминает прямоугольник коллизий для копирования и статических кадров. */
  public void defineCollisionRectangle(int x, int y, int width, int height) {
    super.defineCollisionRectangle(x, y, width, height);
    collisionX = x;
    collisionY = y;
    collisionWidth = width;
    collisionHeight = height;
  }

//  Раздел обсчета коллизий
  /**
   * Пересечение с учётом смещений кадров; для статических кадров
   * сравниваются прямоугольники коллизий.
   */
  public boolean overlaps(AnimatedSprite that, boolean pixelLevel) {
    // Shifts both sprites by their offsets for the test and then restores them, so collidesWith
    // compares the drawn positions. pixelLevel is passed through unchanged.
    if (!staticFrame) {
      int myX = getX();
      int myY = getY();
      int thatX = that.getX();
      int thatY = that.getY();
      setPosition(myX + offsetX, myY + offsetY);
      that.setPosition(thatX + that.offsetX, thatY + that.offsetY);
      boolean result = super.collidesWith(that, pixelLevel);
      setPosition(myX, myY);
      that.setPosition(thatX, thatY);
      return result;
    }
    // Offsets and pixelLevel are ignored here, and strict comparisons mean touching edges do not
    // count. For example, this at x 0 with width 10 and that at x 10 gives 10 < 10, which is
    // false.
    int thisX1 = getX() + collisionX, thisY1 = getY() + collisionY, thatX1 = that.getX() + that.collisionX, thatY1 = that.getY() + that.collisionY;
    return thatX1 + that.collisionWidth > thisX1
        && thatX1 < thisX1 + collisionWidth
        && thatY1 + that.collisionHeight > thisY1
        && thatY1 < (thisY1 + collisionHeight);
  }

  // Instantiation:

  AnimatedSprite() {
    // Sprite needs an image at construction, so a 1 by 1 placeholder stands in until frames are
    // defined. All frame arrays stay null.
    super(Image.createImage(1, 1));
    initialize();
  }

  public AnimatedSprite(Image image, int width, int height) {
    super(Image.createImage(1, 1));
    defineFrames(image, width, height);
  }

  public AnimatedSprite(AnimatedSprite src) {
    super(Image.createImage(1, 1));
    copyFrom(src);
    loopFlags = src.loopFlags;
    sequenceFrames = src.sequenceFrames;
    frameNumbers = src.frameNumbers;
    xOffsets = src.xOffsets;
    yOffsets = src.yOffsets;
    durations = src.durations;
    mirrorFlags = src.mirrorFlags;
    flipFlags = src.flipFlags;
    // Starts at sequence 0, step 0, but only when sequences exist, since update indexes the
    // tables.
    if (loopFlags.length > 0) {
      update(0);
    }
  }
  /**
   * Загрузка анимации из ресурса
   */
  public static AnimatedSprite load(BubbleBoostCanvas level, int id) throws IOException {
    AnimatedSprite animatedsprite = null;
    // The fallback name is the uppercase hexadecimal id under the classpath root, so id 26 is
    // looked up as /_1A.sex.
    InputStream is = GameMidlet.openResource(id);
    if (is == null) {
      is = "".getClass().getResourceAsStream(
          "/_" + Integer.toHexString(id).toUpperCase() + ".sex");
      if (is == null) {
        throw new IOException("SpriteObject " +
                              Integer.toHexString(id) +
                              " not found!");
      }
    }
    DataInputStream dis = new DataInputStream(is);
    try {
      // A leading int that does not match this value rejects the stream.
      if (dis.readInt() != 559038736) {
        throw new IOException("Old SOB format is not supported!");
      } else {
        animatedsprite = new AnimatedSprite();
        animatedsprite.level = level;
      }
      int numFrames=0, formatMarker, imageTuple[] = null;
      formatMarker = dis.readShort() & 0xffff;
      // Any other marker skips the body and returns a sprite with only level set.
      if (formatMarker == 0x1000) {
        animatedsprite.setStatic(dis.readBoolean());
        animatedsprite.setSharedPalette(dis.readBoolean());
        if (!animatedsprite.staticFrame) {
          // Each image entry is three bytes: image id, frame width and frame height. They are
          // buffered so images load after the whole stream is parsed.
          numFrames = dis.readByte() & 0xff;
          imageTuple = new int[numFrames * 3];
          // Считываем адреса изображений, после чего разом всё закачиваем.
          animatedsprite.allocateFrames(numFrames);
          for (int imageCount = 0; imageCount < numFrames; imageCount++) {
            imageTuple[imageCount * 3 + 0] = dis.readByte() & 0xff;
            imageTuple[imageCount * 3 + 1] = dis.readByte() & 0xff;
            imageTuple[imageCount * 3 + 2] = dis.readByte() & 0xff;
          }
        } else {
          animatedsprite.readFrames(dis);
        }
        // Each sequence holds a loop flag and a step count byte. Each step then holds an image
        // index, frame number, x and y offsets, a duration, and mirror and flip flags.
        int sequenceCount = dis.readByte() & 0xff;
        animatedsprite.allocateSequences(sequenceCount);
        for (int sequenceIdx = 0; sequenceIdx < sequenceCount; sequenceIdx++) {
          animatedsprite.loopFlags[sequenceIdx] = dis.readBoolean();
          int sequenceSize=dis.readByte() & 0xff;
          animatedsprite.allocateFrameRow(sequenceIdx, sequenceSize);
          for (int frameCount = 0; frameCount < sequenceSize; frameCount++) {
            animatedsprite.sequenceFrames[sequenceIdx][frameCount] = dis.readByte();
            animatedsprite.frameNumbers[sequenceIdx][frameCount] = (short) (dis.readByte() & 0xff);
            animatedsprite.xOffsets[sequenceIdx][frameCount] = dis.readShort();
            animatedsprite.yOffsets[sequenceIdx][frameCount] = dis.readShort();
            animatedsprite.durations[sequenceIdx][frameCount] = dis.readShort();
            animatedsprite.mirrorFlags[sequenceIdx][frameCount] = dis.readBoolean();
            animatedsprite.flipFlags[sequenceIdx][frameCount] = dis.readBoolean();
          }
        }
        System.gc();
        // Изображения кадров загружаются после разбора файла
        if (!animatedsprite.staticFrame) {
          // The column count is image width divided by the stored frame width.
          for (int imageIdx = 0; imageIdx < numFrames; imageIdx++) {
            Image image = level.loadImage(imageTuple[imageIdx * 3 + 0]);
            int fw = imageTuple[imageIdx * 3 + 1];
            animatedsprite.setFrameData(
                imageIdx, image, fw,
                image.getWidth() / fw,
                imageTuple[imageIdx * 3 + 2]);
          }
        }
        if (sequenceCount > 0) {
          animatedsprite.update(0);
        }
      }
      return animatedsprite;
    } finally {
      // Runs even when parsing throws, so the stream is always closed.
      dis.close();
    }
  }

  void allocateSequences(int length) {
    loopFlags = new boolean[length];
    sequenceFrames = new byte[length][];
    frameNumbers = new short[length][];
    xOffsets = new short[length][];
    yOffsets = new short[length][];
    durations = new short[length][];
    mirrorFlags = new boolean[length][];
    flipFlags = new boolean[length][];
  }

  void allocateFrameRow(int sequenceIdx, int length) {
    sequenceFrames[sequenceIdx] = new byte[length];
    frameNumbers[sequenceIdx] = new short[length];
    xOffsets[sequenceIdx] = new short[length];
    yOffsets[sequenceIdx] = new short[length];
    durations[sequenceIdx] = new short[length];
    mirrorFlags[sequenceIdx] = new boolean[length];
    flipFlags[sequenceIdx] = new boolean[length];
  }

  /**
   * Consumes whole step durations from elapsed. A looping sequence wraps to step 0, while a
   * non-looping one stays on its last step and keeps the remainder. For example, steps of 100 and
   * update(250) from step 0 end on step 2 with 50 left.
   */
  public synchronized void update(long elapsedTime) {
    if (loopFlags == null) {
       return;
    }
    elapsed += elapsedTime;
    while (elapsed >= durations[sequence][sequenceIndex]) {
      elapsed -= durations[sequence][sequenceIndex];
      if (++sequenceIndex == frameNumbers[sequence].length) {
         if (loopFlags[sequence]) {
           sequenceIndex %= frameNumbers[sequence].length;
         } else {
           sequenceIndex--;
           break;
         }
       }
    }
    // showFrame must come first, because setFrame's number indexes into the strip that showFrame
    // installs.
    showFrame(sequenceFrames[sequence][sequenceIndex] & 0xff);
    setFrame(frameNumbers[sequence][sequenceIndex]);
    setOffset(xOffsets[sequence][sequenceIndex],
              yOffsets[sequence][sequenceIndex]);
    setFlip(mirrorFlags[sequence][sequenceIndex],
            flipFlags[sequence][sequenceIndex]);
  }

  public void paint(Graphics g, int x, int y) {
    // Uses the canvas captured by load or copyFrom, which static-mode drawing needs.
    paintAt(level, g, x, y);
  }

  public synchronized void setSequence(int seq) {
    // Resets the step and time, then shows step 0 at once instead of waiting for the next update.
    sequence = seq;
    elapsed = 0;
    sequenceIndex = 0;
    update(0);
  }

  public int getSequence() {
    return sequence;
  }

  public int getSequenceIndex() {
    return sequenceIndex;
  }

  /** Достигнут ли последний кадр незацикленной последовательности */
  public boolean isSequenceEnd() {
    // A looping sequence never reports an end.
    if (loopFlags[sequence] || sequenceIndex != frameNumbers[sequence].length - 1) {
       return false;
    }
    return true;
  }

}
