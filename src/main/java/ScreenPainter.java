/*
 * Draws text, images, tiled sprite frames and a repeating background onto a MIDP Graphics through
 * static state shared by every method. setFonts and init prepare fonts and the image table, and
 * begin binds the Graphics and screen size for each paint. Drawing methods narrow the clip with
 * clipToRect, which saves the old clip on its stack, draw, then restore it with popClip, so pushes
 * and pops must stay paired. Anchors pass through fixAnchor so that an anchor with no horizontal
 * or vertical part still gets one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenPainter {
   /**
    * Index 0 holds the second argument of setFonts, 1 the third, 2 the first and 3 the fourth.
    */
   public static BitmapFont[] fonts;
   public static Image[] images;
   public static int[] imageIds;
   private static int[] tempRect;
   public static int fontHeight;
   public static int titleFontHeight;
   public static Graphics graphics;
   public static int clipWidth;
   public static int clipHeight;
   private static int clipDepth;
   /**
    * Saved clips as x, y, width and height; up to ten can be nested at once, so deeper pushClip
    * calls fail with an index error.
    */
   private static final int[][] clipStack = new int[10][4];

   public static final void setFonts(BitmapFont font1, BitmapFont font2, BitmapFont font3, BitmapFont font4) {
      fonts = new BitmapFont[]{font2, font3, font1, font4};
   }

   /**
    * Reads font heights, so setFonts must run first. A count of zero or less leaves the images
    * array as it was.
    */
   public static final void init(int imageCount) {
      titleFontHeight = getFontHeight(1);
      fontHeight = getFontHeight(0);
      if(imageCount > 0) {
         images = new Image[imageCount];
      }

   }

   /**
    * Loads lazily and only once per slot; imageIds must already be set, and a negative id leaves
    * the slot null.
    */
   public static final void loadImage(int index) {
      if(images[index] == null && imageIds[index] >= 0) {
         images[index] = ResourceLoader.loadImage(imageIds[index]);
      }

   }

   public static final void begin(Graphics g, int width, int height) {
      graphics = g;
      clipWidth = width;
      clipHeight = height;
      // Each paint starts with an empty clip stack, so nothing pushed during an earlier paint is
      // ever restored.
      clipDepth = 0;
      resetClip();
   }

   public static final void resetClip() {
      graphics.setClip(0, 0, clipWidth, clipHeight);
   }

   public static final void pushClip() {
      int depth = clipDepth++;
      clipStack[depth][0] = graphics.getClipX();
      clipStack[depth][1] = graphics.getClipY();
      clipStack[depth][2] = graphics.getClipWidth();
      clipStack[depth][3] = graphics.getClipHeight();
   }

   public static final void popClip() {
      --clipDepth;
      graphics.setClip(clipStack[clipDepth][0], clipStack[clipDepth][1], clipStack[clipDepth][2], clipStack[clipDepth][3]);
   }

   /**
    * Clamps the rectangle to the screen, not to the current clip, and saves nothing. For x = -10
    * and width 50 the clip becomes x 0, width 40. The clip is still set when the result is false
    * because the area is empty.
    */
   public static final boolean clipTo(int x, int y, int width, int height) {
      int newX = x;
      int newY = y;
      int newWidth = width;
      int newHeight = height;
      if(x < 0) {
         newX = 0;
         newWidth = width + x;
      }

      if(y < 0) {
         newY = 0;
         newHeight = height + y;
      }

      if(newX + newWidth > clipWidth) {
         newWidth = clipWidth - newX;
      }

      if(newY + newHeight > clipHeight) {
         newHeight = clipHeight - newY;
      }

      graphics.setClip(newX, newY, newWidth, newHeight);
      return newWidth > 0 && newHeight > 0;
   }

   // Intersects the rectangle with the current clip and pushes the old clip on success.
   public static final boolean clipToRect(int x, int y, int width, int height) {
      int availWidth = graphics.getClipWidth();
      int availHeight = graphics.getClipHeight();
      int newX = x;
      int newY = y;
      int newWidth = width;
      int newHeight = height;
      int delta;
      if((delta = graphics.getClipX() - x) > 0) {
         newX = x + delta;
         newWidth = width - delta;
         if(newWidth <= 0) {
            return false;
         }
      } else {
         availWidth += delta;
      }

      if((delta = graphics.getClipY() - y) > 0) {
         newY = y + delta;
         newHeight = height - delta;
         if(newHeight <= 0) {
            return false;
         }
      } else {
         availHeight += delta;
      }

      if((delta = newWidth - availWidth) > 0) {
         newWidth = newWidth - delta;
         if(newWidth <= 0) {
            return false;
         }
      }

      if((delta = newHeight - availHeight) > 0) {
         newHeight = newHeight - delta;
         if(newHeight <= 0) {
            return false;
         }
      }

      pushClip();
      graphics.setClip(newX, newY, newWidth, newHeight);
      return true;
   }

   public static final int getFontHeight(int font) {
      return fonts[font].getHeight();
   }

   public static final int stringWidth(String text, int font) {
      return fonts[font].stringWidth(text);
   }

   /**
    * The width is used, but the wrapping font is always fonts[1], set through the shared
    * GraphicsUtil field before wrapping.
    */
   public static final String[] wrapText(String text, int width, int unused) {
      GraphicsUtil.wrapFont = fonts[1];
      return GraphicsUtil.wrapText(text, width, 0, 0);
   }

   private static void drawFontText(String text, int x, int y, int font, int anchor) {
      int drawX = x;
      int drawY = y;
      int drawAnchor = anchor;
      // The vertical-centre flag (2) is cleared, and y is moved up by half the font height, so the
      // text is centred by hand instead.
      if((anchor & 2) != 0) {
         drawAnchor = anchor & -3;
         drawY = y - getFontHeight(font) / 2;
      }

      drawAnchor = fixAnchor(drawAnchor);
      fonts[font].drawString(graphics, text, drawX, drawY, drawAnchor);
   }

   public static final void drawLabel(String text, int x, int y) {
      drawFontText(text, x, y, 1, 20);
   }

   public static final void drawTextBox(String text, int x, int y, int font, int unused1, int unused2) {
      int width = stringWidth(text, font);
      int height = getFontHeight(font);
      // The rectangle is stored unchanged, so the text is drawn at (x, y) with anchor 0, which
      // fixAnchor turns into TOP and LEFT.
      setRect(tempRect, x, y, width, height, 0, 0);
      drawFontText(text, tempRect[0], tempRect[1], font, 0);
   }

   private static void setRect(int[] rect, int x, int y, int width, int height, int unused1, int unused2) {
      rect[2] = width;
      rect[3] = height;
      rect[0] = x;
      rect[1] = y;
   }

   public static final void drawFrame(int primary, int secondary) {
      GraphicsUtil.drawFrame(graphics, 0, 0, clipWidth, clipHeight, primary, secondary, 4);
   }

   public static final void drawImage(int index, int x, int y) {
      graphics.drawImage(images[index], x, y, 0);
   }

   public static final void drawImageAligned(int index, int x, int y, int unused1, int unused2) {
      Image image;
      int width = (image = images[index]).getWidth();
      int height = image.getHeight();
      setRect(tempRect, x, y, width, height, 0, 0);
      // Anchor 3 is HCENTER and VCENTER, which fixAnchor leaves as is, so the image is centred on
      // (x, y).
      int anchor = fixAnchor(3);
      graphics.drawImage(image, tempRect[0], tempRect[1], anchor);
   }

   // Draws one frame of a sprite sheet whose frames are laid out in columns.
   public static final void drawTiledImage(int index, int frameWidth, int frameHeight, int frame, int x, int y) {
      // Frames lying fully off the screen are skipped before any clip work.
      if(x + frameWidth >= 0 && y + frameHeight >= 0 && x < clipWidth && y < clipHeight) {
         Image image = images[index];
         int framesPerColumn = image.getHeight() / frameHeight;
         int column = frame / framesPerColumn;
         int row = frame % framesPerColumn;
         if(clipToRect(x, y, frameWidth, frameHeight)) {
            graphics.drawImage(image, x - column * frameWidth, y - row * frameHeight, 0);
            popClip();
         }

      }
   }

   public static final void tileImageClipped(int index, int x, int y, int width, int height) {
      Image image = images[index];
      if(width > 0 && height > 0) {
         int imageWidth = image.getWidth();
         int imageHeight = image.getHeight();
         pushClip();
         graphics.setClip(x, y, width, height);

         // Tiles are drawn until the area is covered; the clip cuts off the last partial row and
         // column, for example a 50px width with a 32px image draws two columns, the second cut to
         // 18px.
         while(height > 0) {
            int tileX = x;

            for(int remaining = width; remaining > 0; remaining -= imageWidth) {
               graphics.drawImage(image, tileX, y, 0);
               tileX += imageWidth;
            }

            height -= imageHeight;
            y += imageHeight;
         }

         popClip();
      }

   }

   /**
    * Each cell of at most tileWidth by tileHeight shows the same region of the image, picked by
    * offsetX and offsetY, and the outer clipToRect keeps cells inside the rectangle.
    */
   public static final void drawTiledRect(int[] rect, int index, int offsetX, int offsetY, int tileWidth, int tileHeight) {
      if(clipToRect(rect[0], rect[1], rect[2], rect[3])) {
         Image image = images[index];
         int tileY = rect[1];

         for(int remainingHeight = rect[3]; remainingHeight > 0; ) {
            int rowHeight = MathUtil.min(remainingHeight, tileHeight);
            int tileX = rect[0];

            for(int remainingWidth = rect[2]; remainingWidth > 0; ) {
               int columnWidth = MathUtil.min(remainingWidth, tileWidth);
               if(clipToRect(tileX, tileY, columnWidth, rowHeight)) {
                  graphics.drawImage(image, tileX - offsetX, tileY - offsetY, 0);
                  popClip();
               }

               remainingWidth -= columnWidth;
               tileX += columnWidth;
            }

            remainingHeight -= rowHeight;
            tileY += rowHeight;
         }

         // Restores the clip saved by the outer clipToRect.
         popClip();
      }
   }

   // The image holds a 65px top strip, a 153px middle part and a 38px bottom strip stacked vertically.
   public static final void drawBackgroundTiles(int offsetX, int middleY, int unused1, int unused2, int unused3, int unused4) {
      Image image = images[3];
      int width = image.getWidth();
      // Starts one image width left of offsetX reduced by MathUtil.mod, so the strip columns
      // scroll with offsetX and the left edge is covered.
      int tileX = MathUtil.mod(offsetX, width) - width;

      while(tileX < clipWidth) {
         if(clipToRect(tileX, middleY, width, 153)) {
            // Shifting up by 65 puts the middle part, image rows 65 to 217, at middleY.
            graphics.drawImage(image, tileX, middleY - 65, 0);
            popClip();
         }

         int tileY = middleY;

         // The top strip repeats upward from middleY until it passes the top of the screen.
         while(tileY > 0) {
            tileY -= 65;
            if(clipToRect(tileX, tileY, width, 65)) {
               graphics.drawImage(image, tileX, tileY, 0);
               popClip();
            }
         }

         for(tileY = middleY + 153; tileY < clipHeight; tileY += 38) {
            if(clipToRect(tileX, tileY, width, 38)) {
               // Shifting up by 218 (65 + 153) puts the bottom strip at tileY; it repeats down to
               // the screen bottom.
               graphics.drawImage(image, tileX, tileY - 218, 0);
               popClip();
            }
         }

         tileX += width;
      }

   }

   public static final void drawBackground() {
      // Puts the middle part at half the screen height with no horizontal scroll.
      drawBackgroundTiles(0, clipHeight >> 1, 3, 65, 153, 38);
   }

   // Adds LEFT and TOP when no horizontal or vertical anchor is set.
   private static final int fixAnchor(int anchor) {
      // 13 covers HCENTER, LEFT and RIGHT, and 114 covers VCENTER, TOP, BOTTOM and BASELINE, so 0
      // becomes TOP and LEFT (20).
      if((anchor & 13) == 0) {
         anchor |= 4;
      }

      if((anchor & 114) == 0) {
         anchor |= 16;
      }

      return anchor;
   }

   public static final void fillRect(int[] rect, int color) {
      graphics.setColor(color);
      graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
   }

   public static final void fillColorRect(int x, int y, int width, int height, int color) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   static {
      int[] colors = new int[]{16711680, 65280, 255, 16776960, 16711935, 65535, 12582912, 49152, 192, 12632064, 12583104, 49344};
      // Shared scratch rectangle used by drawTextBox and drawImageAligned.
      tempRect = new int[4];
   }
}
