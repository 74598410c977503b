/*
 * Draws and drives the front-end screens of the game: intro images, main menu, mode list, campaign
 * prompt, level and difficulty picker, gem-to-star trading screen, records, help, about, settings
 * with save wipe, scrolled text pages and the results screen with initials entry. The static
 * screenState picks which branch paint draws and which branch onKey handles. Key handling changes
 * static cursor fields and the shared GameAssets and SaveData values, and the next paint reads
 * them. paint calls updateTimer first on every frame, which drives blinking, the small animation
 * counter and automatic intro advance. Some transitions happen inside paint itself: the results
 * screen applies the score once and the settings wipe advances its popup state, so onKey relies on
 * paint having run.
 */
package WelneTro;

import Coral.AppState;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly every field is static, so cursor, scroll and popup state belong to the class, not to an
 * instance; any second GameMenu would share them, and reset is where they are cleared together.
 */
public final class GameMenu {
   /**
    * Supplies screen size and centre, the frame delta time, the HUD end flag, the midlet used for
    * platform requests and the state switch used to start play.
    */
   private GameCanvas canvas;
   private GameAssets assets;
   /**
    * Which intro image is shown on screen 2: 0 for the revealed splash, then 1 and 2; it is
    * advanced either by updateTimer or by any key.
    */
   private static byte introFrame;
   /**
    * Counts 100 ms ticks on the intro screen; at 30 ticks, so at least 3000 ms, the next intro
    * image is shown.
    */
   private static byte introTimer;
   /**
    * Reveal progress of the splash image, raised by one per paint and capped at half the image
    * width plus 2; a key press jumps it past the cap.
    */
   private static int slideOffset;
   /**
    * True while the exit question is shown on the main menu; it hides the row pointer and turns
    * select into close and back into cancel.
    */
   private static boolean quitSelected;
   /**
    * Main menu cursor; its wrap limit depends on the playMode and storeMode layout and must match
    * the number of rows painted for that layout.
    */
   private static byte menuIndex;
   /**
    * Page of the mode list on screen 5 (0 or 1); it also picks which of strings 53 and 54 is
    * loaded into listItems when other screens reload the list.
    */
   private static byte subIndex;
   /**
    * First visible line on the scrolled text screens 11, 15, 16 and 17; key handling lets it grow
    * without limit and paint clamps it back each frame.
    */
   private static int scrollOffset;
   /**
    * Row counter used while drawing a scrolled window, so each line lands one font cell lower.
    */
   private static int rowIndex;
   /**
    * Exclusive end index of the visible window, recomputed by paint from the offset and window
    * size and clamped to the list length minus one.
    */
   private static int scrollEnd;
   /**
    * Help page number, 0 to 6, which selects strings[52 + pageIndex] as the source of listItems.
    */
   private static int pageIndex;
   /**
    * First visible row of listItems on the mode list and help screens; clamped in paint like
    * scrollOffset.
    */
   private static int listOffset;
   /**
    * Set to 1 when help is opened from the trading screen: page switching is disabled and back
    * returns to trading instead of the main menu.
    */
   private static int helpFromShop;
   /**
    * Row chosen on the campaign prompt: 0 asks for confirmation and then clears the campaign, 1
    * goes on with the saved progress.
    */
   private static byte selection;
   /**
    * When 1, the campaign prompt or settings screen shows the yes/no question and keys answer it
    * instead of moving the cursor.
    */
   private static byte confirmFlag;
   /**
    * Scratch y position shared by many drawing steps; only valid within the frame that sets it.
    */
   private static int textY;
   /**
    * Set to 1 when a result beats the stored record; it shows the three-letter entry boxes and
    * makes select store the initials.
    */
   private static byte newRecordFlag;
   /**
    * Set by paint once the result has been applied to the saved totals, so repeated frames do not
    * apply it again; onKey ignores results input until it is 1.
    */
   private static byte scoreAppliedFlag;
   /**
    * Running y position for the stacked lines of the results screen.
    */
   private static int lineY;
   /**
    * Which of the three initials boxes is being edited, wrapping 0 to 2.
    */
   private static int letterIndex;
   /**
    * Three character codes kept between 65 and 90, the ASCII range A to Z; reset sets all three to
    * 65.
    */
   private static byte[] initials;
   /**
    * Gem count captured when the trading screen opens; option 3 and back restore it, which undoes
    * trades made there.
    */
   private static int gemsBeforeTrade;
   /**
    * Star count captured alongside the gem snapshot and restored with it.
    */
   private static int starsBeforeTrade;
   /**
    * Cursor on the trading screen, wrapping 0 to 5; it is set to 5 on entry so a plain select
    * moves on to level selection.
    */
   private static int shopIndex;
   /**
    * When 1, screen 8 shows the difficulty list instead of the level list, and select starts play;
    * back clears it to return to the level list.
    */
   public static byte pickingDifficulty = 0;
   /**
    * Settings cursor: 0 toggles sound, 1 opens the save wipe question.
    */
   private static int choice;
   /**
    * Row counter reused by many drawing loops and by the hand-built main menu, where its value
    * after each row is the next row index.
    */
   private static int itemIndex;
   /**
    * Current screen number; paint and onKey each switch on it, and unknown values draw only the
    * background and ignore keys.
    */
   private static int screenState;
   /**
    * Toggled on every 100 ms tick by updateTimer and forced off while paused.
    */
   private static boolean blinkOn;
   /**
    * Counter cycling 0 to 3 on every tick while not paused.
    */
   private static byte animFrame;
   /**
    * Milliseconds gathered from the canvas delta time since the last tick; reset clears it.
    */
   long tickElapsed;

   /**
    * Keeps the shared canvas and asset objects and clears all menu state with the level reset to
    * 0.
    */
   public GameMenu(GameCanvas canvas, GameAssets assets) {
      this.canvas = canvas;
      this.assets = assets;
      this.reset(1);
   }

   /**
    * Draws one frame of the current screen: updateTimer runs first, then the background, then the
    * branch for screenState, then the pause overlay on top. The whole body is inside a catch for
    * Exception, so any failure while drawing stops the rest of that frame without reaching the
    * caller.
    */
   public final void paint(Graphics graphics) {
      this.updateTimer();

      try {
         this.canvas.drawBackground(graphics, 0);
         // Blinking is suppressed while paused; the next tick in updateTimer may flip it back on.
         if (GameCanvas.paused) {
            blinkOn = false;
         }

         switch(screenState) {
         // Intro: frame 0 reveals the splash image, frames 1 and 2 show the other intro images
         // centred on screen.
         case 2:
            switch(introFrame) {
            case 0:
               // The background is drawn in the same colour value that the cover rectangle below
               // uses, so the covered part of the splash blends into it.
               this.canvas.drawBackground(graphics, 16777215);
               graphics.drawImage(GameAssets.splashImage, this.canvas.centerX - (GameAssets.splashImage.getWidth() >> 1), this.canvas.centerY - (GameAssets.splashImage.getHeight() >> 1), 0);
               // One step per paint, so the reveal speed follows the frame rate rather than the
               // 100 ms tick.
               if (++slideOffset > (GameAssets.splashImage.getWidth() >> 1) + 2) {
                  slideOffset = (GameAssets.splashImage.getWidth() >> 1) + 2;
               }

               graphics.setColor(16777215);
               // The cover starts at the image's left edge plus 2 * slideOffset * (width / 30) and
               // spans the rest of the image. With a 120 px image the step is 4, so slideOffset 10
               // leaves the left 80 px shown and 40 px covered; from slideOffset 15 the cover
               // width is zero or less and the whole image shows.
               graphics.fillRect(this.canvas.centerX - (GameAssets.splashImage.getWidth() >> 1) + (slideOffset << 1) * (GameAssets.splashImage.getWidth() / 30), this.canvas.centerY - (GameAssets.splashImage.getHeight() >> 1), GameAssets.splashImage.getWidth() - (slideOffset << 1) * (GameAssets.splashImage.getWidth() / 30), GameAssets.splashImage.getHeight());
               break;
            case 1:
               this.canvas.drawBackground(graphics, 0);
               graphics.drawImage(GameAssets.introImage1, this.canvas.centerX - (GameAssets.introImage1.getWidth() >> 1), this.canvas.centerY - (GameAssets.introImage1.getHeight() >> 1), 0);
               break;
            case 2:
               this.canvas.drawBackground(graphics, 0);
               graphics.drawImage(GameAssets.introImage2, this.canvas.centerX - (GameAssets.introImage2.getWidth() >> 1), this.canvas.centerY - (GameAssets.introImage2.getHeight() >> 1), 0);
            }
            break;
         // End image with one soft key; select here releases the intro images and opens the main
         // menu.
         case 3:
            graphics.drawImage(GameAssets.endImage, this.canvas.centerX - (GameAssets.endImage.getWidth() >> 1), this.canvas.centerY - (GameAssets.endImage.getHeight() >> 1), 0);
            this.assets.drawSoftKeyLeft(graphics, GameAssets.strings[25]);
            break;
         // Main menu, built by hand in four layouts chosen by playMode and storeMode. Rows sit at
         // y = 31 + 14 * row and each gets the pointer when it matches menuIndex and no exit
         // question is open. Row counts per layout: both modes non-"0" gives 7 rows with playMode
         // "2" and 6 otherwise; playMode "0" gives 7; storeMode "0" gives 6 with playMode "2" and
         // 5 otherwise; both "0" gives 6.
         case 4:
            if (!GameCanvas.playMode.equals("0") && !GameCanvas.storeMode.equals("0")) {
               // The title line at the top is drawn only in the layouts where playMode is not "0".
               GameAssets.font.drawText(graphics, GameAssets.strings[83], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[83]) >> 1), 2, 16502016);
               itemIndex = 0;
               // The extra first row appears only for playMode "2", and itemIndex then moves every
               // later row down by one, matching the shifted cases in onKey.
               if (GameCanvas.playMode.equals("2")) {
                  GameAssets.font.drawText(graphics, GameAssets.strings[91], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[91]) >> 1), 31 + itemIndex * 14, 16502016);
                  if (menuIndex == itemIndex && !quitSelected) {
                     this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[91]) >> 1, 31 + itemIndex * 14);
                  }

                  ++itemIndex;
               }

               GameAssets.font.drawText(graphics, GameAssets.strings[84], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[84]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[84]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[92], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[92]) >> 1), 31 + itemIndex * 14, 16502016);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[92]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[8], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[8]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[8]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[9], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[9]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[9]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[10], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[10]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[10]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[11], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[11]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[11]) >> 1, 31 + itemIndex * 14);
               }
            } else if (GameCanvas.playMode.equals("0") && !GameCanvas.storeMode.equals("0")) {
               itemIndex = 0;
               GameAssets.font.drawText(graphics, GameAssets.strings[6], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[6]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[6]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[92], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[92]) >> 1), 31 + itemIndex * 14, 16502016);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[92]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[7], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[7]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[7]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[8], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[8]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[8]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[9], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[9]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[9]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[10], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[10]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[10]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[11], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[11]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[11]) >> 1, 31 + itemIndex * 14);
               }
            } else if (!GameCanvas.playMode.equals("0") && GameCanvas.storeMode.equals("0")) {
               GameAssets.font.drawText(graphics, GameAssets.strings[83], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[83]) >> 1), 2, 16502016);
               itemIndex = 0;
               if (GameCanvas.playMode.equals("2")) {
                  GameAssets.font.drawText(graphics, GameAssets.strings[91], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[91]) >> 1), 31 + itemIndex * 14, 16502016);
                  if (menuIndex == itemIndex && !quitSelected) {
                     this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[91]) >> 1, 31 + itemIndex * 14);
                  }

                  ++itemIndex;
               }

               GameAssets.font.drawText(graphics, GameAssets.strings[84], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[84]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[84]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[8], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[8]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[8]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[9], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[9]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[9]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[10], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[10]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[10]) >> 1, 31 + itemIndex * 14);
               }

               ++itemIndex;
               GameAssets.font.drawText(graphics, GameAssets.strings[11], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[11]) >> 1), 31 + itemIndex * 14, 16777215);
               if (menuIndex == itemIndex && !quitSelected) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[11]) >> 1, 31 + itemIndex * 14);
               }
            } else {
               // Layout with both modes "0": strings 6 to 11 straight from the table as rows 0 to
               // 5.
               for(itemIndex = 0; itemIndex < 6; ++itemIndex) {
                  GameAssets.font.drawText(graphics, GameAssets.strings[6 + itemIndex], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[6 + itemIndex]) >> 1), 31 + itemIndex * 14, 16777215);
                  if (menuIndex == itemIndex && !quitSelected) {
                     this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[6 + itemIndex]) >> 1, 31 + itemIndex * 14);
                  }
               }
            }

            // With the exit question open, a centred message and two corner labels replace the
            // normal soft key.
            if (quitSelected) {
               this.assets.drawLabel(graphics, this.canvas.centerX, this.canvas.height - 34, GameAssets.strings[70], 16777215, 1, 1);
               this.assets.drawLabel(graphics, this.canvas.width - GameAssets.font.textWidth(GameAssets.strings[2]) - 5, this.canvas.height - 15, GameAssets.strings[2], 16777215, 0, 1);
               this.assets.drawLabel(graphics, 2, this.canvas.height - 15, GameAssets.strings[1], 16777215, 0, 1);
            } else {
               this.assets.drawSoftKeyLeft(graphics, GameAssets.strings[25]);
            }
            break;
         // Mode list: the page title is strings[13 + subIndex] with left and right arrows beside
         // it, and listItems scrolls in an 8-row framed window.
         case 5:
            GameAssets.font.drawText(graphics, GameAssets.strings[12], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[12]) >> 1), 2, 16777215);
            GameAssets.font.drawText(graphics, GameAssets.strings[13 + subIndex], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[13 + subIndex]) >> 1), 32, 16777215);
            this.drawArrow(graphics, 3, this.canvas.centerX - 4 - (GameAssets.font.textWidth(GameAssets.strings[13 + subIndex]) >> 1), 32, 0, 16756224);
            this.drawArrow(graphics, 1, this.canvas.centerX + 4 + (GameAssets.font.textWidth(GameAssets.strings[13 + subIndex]) >> 1), 32, 0, 16756224);
            this.drawFrame(graphics, this.canvas.centerX - 60, 50, 120, 90, 9211020, 0);
            // Up arrow while the window is not at the first row.
            if (listOffset != 0) {
               this.drawArrow(graphics, 0, this.canvas.centerX, 38, 0, 16756224);
            }

            // Window clamp: scrollEnd = min(listOffset + 8, length - 1), and when clamped
            // listOffset is pulled back to keep an 8-row window, never below 0. Example: 12 items
            // and listOffset 5 give scrollEnd 11 and listOffset 3, so rows 3 to 10 are drawn.
            scrollEnd = listOffset + 8;
            if (scrollEnd > GameAssets.listItems.length - 1) {
               scrollEnd = GameAssets.listItems.length - 1;
               listOffset = scrollEnd - 8;
               if (listOffset < 0) {
                  listOffset = 0;
               }
            }

            // Down arrow while rows remain past the window.
            if (scrollEnd < GameAssets.listItems.length - 1) {
               this.drawArrow(graphics, 2, this.canvas.centerX, 152, 0, 16756224);
            }

            rowIndex = 0;

            for(int index = listOffset; index < scrollEnd; ++index) {
               // The first two entries of the list use a different colour from the rest.
               if (index < 2) {
                  GameAssets.font.drawText(graphics, GameAssets.listItems[index], this.canvas.centerX - 60 + 4, 54 + rowIndex * GameAssets.font.getCellHeight(), 16777215);
               } else {
                  GameAssets.font.drawText(graphics, GameAssets.listItems[index], this.canvas.centerX - 60 + 4, 54 + rowIndex * GameAssets.font.getCellHeight(), 15252490);
               }

               ++rowIndex;
            }

            this.assets.drawSoftKeyLeft(graphics, GameAssets.strings[25]);
            this.assets.drawSoftKeyRight(graphics, GameAssets.strings[24]);
            break;
         // Campaign prompt: the first choice is always drawn, the continue choice only when
         // SaveData.canContinue is 1, with the pointer on the row given by selection.
         case 6:
            GameAssets.font.drawText(graphics, GameAssets.strings[13], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[13]) >> 1), 2, 16777215);
            GameAssets.font.drawText(graphics, GameAssets.strings[15], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[15]) >> 1), 56, 16777215);
            if (SaveData.canContinue == 1) {
               GameAssets.font.drawText(graphics, GameAssets.strings[16], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[16]) >> 1), 84, 16777215);
            }

            if (selection == 0) {
               this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[15]) >> 1, 56);
            } else if (selection == 1) {
               this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[16]) >> 1, 84);
            }

            // While the confirmation is open, the soft keys give way to the question and two
            // corner labels.
            if (confirmFlag == 1) {
               this.assets.drawLabel(graphics, this.canvas.centerX, this.canvas.height - 34, GameAssets.strings[70], 16777215, 1, 1);
               this.assets.drawLabel(graphics, this.canvas.width - GameAssets.font.textWidth(GameAssets.strings[2]) - 5, this.canvas.height - 15, GameAssets.strings[2], 16777215, 0, 1);
               this.assets.drawLabel(graphics, 2, this.canvas.height - 15, GameAssets.strings[1], 16777215, 0, 1);
            } else {
               this.assets.drawSoftKeyLeft(graphics, GameAssets.strings[25]);
               this.assets.drawSoftKeyRight(graphics, GameAssets.strings[24]);
            }
            break;
         // Level and difficulty selection, one screen with two views chosen by pickingDifficulty.
         case 8:
            GameAssets.font.drawText(graphics, GameAssets.strings[17], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[17]) >> 1), 2, 16777215);
            // Difficulty view: row 0 is a heading, row 1 is left blank, rows 2 to 4 show strings
            // 80 to 82, and the row matching SaveData.difficulty is drawn in the highlight colour.
            if (pickingDifficulty == 1) {
               this.drawArrow(graphics, 0, this.canvas.centerX, 23, 0, 16756224);
               this.drawArrow(graphics, 2, this.canvas.centerX, 111, 0, 16756224);
               this.drawFrame(graphics, 4, 36, 118, 64, 9211020, 0);

               for(itemIndex = 0; itemIndex < 5; ++itemIndex) {
                  textY = 40 + itemIndex * 12;
                  switch(itemIndex) {
                  case 0:
                     GameAssets.label = GameAssets.strings[79];
                     GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 16777215);
                     break;
                  case 1:
                     break;
                  default:
                     GameAssets.label = GameAssets.strings[80 + (itemIndex - 2)];
                     if (itemIndex - 2 == SaveData.difficulty) {
                        GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 16775225);
                     } else {
                        GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 10053658);
                     }
                  }
               }
            } else {
               // Up and down arrows in level mode appear under the same tests onKey uses to move:
               // up needs level above 0 and the bit for level - 1 set in achievementFlags, down
               // needs level below 4 and the bit for level + 1 set.
               if (GameAssets.mode == 1) {
                  if (GameAssets.mode == 0) {
                     if ((SaveData.achievementFlags & 1 << GameAssets.level - 1) == 1 << GameAssets.level - 1 && GameAssets.level > 0) {
                        this.drawArrow(graphics, 0, this.canvas.centerX, 13, 0, 16756224);
                     }

                     if ((SaveData.achievementFlags & 1 << GameAssets.level + 1) == 1 << GameAssets.level + 1 && GameAssets.level < 4) {
                        this.drawArrow(graphics, 2, this.canvas.centerX, 101, 0, 16756224);
                     }
                  } else {
                     if ((SaveData.achievementFlags & 1 << GameAssets.level - 1) == 1 << GameAssets.level - 1 && GameAssets.level > 0) {
                        this.drawArrow(graphics, 0, this.canvas.centerX, 23, 0, 16756224);
                     }

                     if ((SaveData.achievementFlags & 1 << GameAssets.level + 1) == 1 << GameAssets.level + 1 && GameAssets.level < 4) {
                        this.drawArrow(graphics, 2, this.canvas.centerX, 111, 0, 16756224);
                     }
                  }
               }

               // Campaign mode (mode 0) moves the list frame 10 px higher than level mode to make
               // room for two balance panels below.
               if (GameAssets.mode == 0) {
                  this.drawFrame(graphics, 4, 26, 118, 64, 9211020, 0);
               } else {
                  this.drawFrame(graphics, 4, 36, 118, 64, 9211020, 0);
               }

               // Five rows show the block of five levels containing GameAssets.level, numbered 5 *
               // (level / 5) + row + 1. Example: level 3 gives rows numbered 1 to 5 with row 3
               // highlighted.
               for(itemIndex = 0; itemIndex < 5; ++itemIndex) {
                  if (GameAssets.mode == 0) {
                     textY = 30 + itemIndex * 12;
                  } else {
                     textY = 40 + itemIndex * 12;
                  }

                  // A level shows its number only when its bit is set: unlockFlags in campaign
                  // mode, achievementFlags in level mode; other rows show the locked label
                  // strings[45].
                  if (GameAssets.mode == 0) {
                     if ((SaveData.unlockFlags & 1 << itemIndex + 5 * (GameAssets.level / 5)) == 1 << itemIndex + 5 * (GameAssets.level / 5)) {
                        GameAssets.label = GameAssets.strings[36] + " " + (5 * (GameAssets.level / 5) + itemIndex + 1);
                     } else {
                        GameAssets.label = GameAssets.strings[45];
                     }
                  } else if ((SaveData.achievementFlags & 1 << itemIndex + 5 * (GameAssets.level / 5)) == 1 << itemIndex + 5 * (GameAssets.level / 5)) {
                     GameAssets.label = GameAssets.strings[36] + " " + (5 * (GameAssets.level / 5) + itemIndex + 1);
                  } else {
                     GameAssets.label = GameAssets.strings[45];
                  }

                  if (itemIndex == GameAssets.level - 5 * (GameAssets.level / 5)) {
                     GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 16775225);
                  } else {
                     GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 10053658);
                  }
               }

               // Level mode shows the record text from assets; campaign mode shows the star and
               // gem balances.
               if (GameAssets.mode == 1) {
                  this.drawFrame(graphics, 4, 110, 118, 15, 9211020, 0);
                  GameAssets.label = this.assets.getLevelRecord();
                  textY = 114;
                  GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 628615);
               } else {
                  this.drawFrame(graphics, 4, 92, 118, 15, 9211020, 0);
                  GameAssets.label = GameAssets.strings[19] + " " + SaveData.stars;
                  textY = 96;
                  GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 628615);
                  this.drawFrame(graphics, 4, 110, 118, 15, 9211020, 0);
                  GameAssets.label = GameAssets.strings[20] + " " + SaveData.gems;
                  textY = 114;
                  GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 628615);
               }
            }

            this.assets.drawSoftKeyLeft(graphics, GameAssets.strings[25]);
            this.assets.drawSoftKeyRight(graphics, GameAssets.strings[24]);
            break;
         // Trading screen: six rows at y = 2 + 12 * row, three trade amounts followed by undo,
         // help and the row that moves on.
         case 9:
            for(itemIndex = 0; itemIndex < 6; ++itemIndex) {
               switch(itemIndex) {
               case 0:
                  GameAssets.label = GameAssets.strings[30] + " 100%";
                  break;
               case 1:
                  GameAssets.label = GameAssets.strings[30] + " 50%";
                  break;
               case 2:
                  GameAssets.label = GameAssets.strings[30] + " 25%";
                  break;
               case 3:
                  GameAssets.label = GameAssets.strings[22];
                  break;
               case 4:
                  GameAssets.label = GameAssets.strings[9];
                  break;
               case 5:
                  GameAssets.label = GameAssets.strings[23];
               }

               GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), 2 + itemIndex * 12, 16777215);
               // The pointer uses the width of the label just built, so it must be drawn inside
               // the loop before the label changes.
               if (shopIndex == itemIndex) {
                  this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.label) >> 1, 2 + shopIndex * 12);
               }
            }

            // Balances are shown live, so each trade is visible at once; they only stay changed if
            // the player leaves by the move-on row.
            this.drawFrame(graphics, 4, 92, 118, 15, 9211020, 0);
            GameAssets.label = GameAssets.strings[19] + " " + SaveData.stars;
            textY = 96;
            GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 628615);
            this.drawFrame(graphics, 4, 110, 118, 15, 9211020, 0);
            GameAssets.label = GameAssets.strings[20] + " " + SaveData.gems;
            textY = 114;
            GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 628615);
            this.assets.drawSoftKeyLeft(graphics, GameAssets.strings[25]);
            this.assets.drawSoftKeyRight(graphics, GameAssets.strings[24]);
            break;
         // Records screen: left and right switch between the campaign record and the per-level
         // list, both with arrows beside the title.
         case 10:
            if (GameAssets.mode == 0) {
               GameAssets.label = GameAssets.strings[13];
               GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), 2, 16777215);
               this.drawArrow(graphics, 3, this.canvas.centerX - 4 - (GameAssets.font.textWidth(GameAssets.label) >> 1), 2, 0, 16756224);
               this.drawArrow(graphics, 1, this.canvas.centerX + 4 + (GameAssets.font.textWidth(GameAssets.label) >> 1), 2, 0, 16756224);
               this.drawFrame(graphics, 4, 110, 118, 15, 9211020, 0);
               textY = 114;
               GameAssets.label = this.assets.getCampaignRecord();
               GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 628615);
            } else {
               GameAssets.label = GameAssets.strings[14];
               GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), 2, 16777215);
               this.drawArrow(graphics, 3, this.canvas.centerX - 4 - (GameAssets.font.textWidth(GameAssets.label) >> 1), 2, 0, 16756224);
               this.drawArrow(graphics, 1, this.canvas.centerX + 4 + (GameAssets.font.textWidth(GameAssets.label) >> 1), 2, 0, 16756224);
               this.drawArrow(graphics, 0, this.canvas.centerX, 23, 0, 16756224);
               this.drawArrow(graphics, 2, this.canvas.centerX, 111, 0, 16756224);
               this.drawFrame(graphics, 4, 36, 118, 64, 9211020, 0);

               // Level rows are always numbered (no lock check here), with the row for the current
               // level in a brighter colour.
               for(itemIndex = 0; itemIndex < 5; ++itemIndex) {
                  GameAssets.label = GameAssets.strings[36] + " " + (5 * (GameAssets.level / 5) + itemIndex + 1);
                  textY = 40 + itemIndex * 12;
                  if (itemIndex == GameAssets.level - 5 * (GameAssets.level / 5)) {
                     GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 16770383);
                  } else {
                     GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 10976286);
                  }
               }

               this.drawFrame(graphics, 4, 110, 118, 15, 9211020, 0);
               textY = 114;
               if (GameAssets.mode == 0) {
                  GameAssets.label = this.assets.getCampaignRecord();
               } else {
                  GameAssets.label = this.assets.getLevelRecord();
               }

               GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 628615);
            }

            this.assets.drawSoftKeyRight(graphics, GameAssets.strings[24]);
            break;
         // About text in a framed 9-line window, scrolled with up and down.
         case 11:
            GameAssets.font.drawText(graphics, GameAssets.strings[10], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[10]) >> 1), 2, 16777215);
            this.drawFrame(graphics, this.canvas.centerX - 60, 38, 120, 102, 9211020, 0);
            // Same clamp as the mode list with a 9-row window, applied to aboutLines.
            scrollEnd = scrollOffset + 9;
            if (scrollEnd > GameAssets.aboutLines.length - 1) {
               scrollEnd = GameAssets.aboutLines.length - 1;
               scrollOffset = scrollEnd - 9;
               if (scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }

            if (scrollOffset != 0) {
               this.drawArrow(graphics, 0, this.canvas.centerX, 26, 0, 16756224);
            }

            if (scrollEnd < GameAssets.aboutLines.length - 1) {
               this.drawArrow(graphics, 2, this.canvas.centerX, 152, 0, 16756224);
            }

            rowIndex = 0;

            for(int index = scrollOffset; index < scrollEnd; ++index) {
               GameAssets.font.drawText(graphics, GameAssets.aboutLines[index], this.canvas.centerX - 60 + 4, 42 + rowIndex * GameAssets.font.getCellHeight(), 15628577);
               ++rowIndex;
            }

            this.assets.drawSoftKeyRight(graphics, GameAssets.strings[24]);
            break;
         // Help: the page number shown is pageIndex + 1, and the page arrows are hidden when help
         // was opened from trading, where paging is disabled.
         case 12:
            GameAssets.font.drawText(graphics, GameAssets.strings[9], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[9]) >> 1), 2, 16777215);
            GameAssets.font.drawText(graphics, GameAssets.strings[51] + " " + (pageIndex + 1), this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[51] + " " + (pageIndex + 1)) >> 1), 2 + GameAssets.font.getCellHeight() + 4, 16777215);
            if (helpFromShop == 0) {
               this.drawArrow(graphics, 3, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[51] + " " + pageIndex) >> 1) - 12, 2 + GameAssets.font.getCellHeight() + 4, 0, 16756224);
               this.drawArrow(graphics, 1, this.canvas.centerX + (GameAssets.font.textWidth(GameAssets.strings[51] + " " + pageIndex) >> 1) + 12, 2 + GameAssets.font.getCellHeight() + 4, 0, 16756224);
            }

            this.drawFrame(graphics, this.canvas.centerX - 60, 38, 120, 102, 9211020, 0);
            if (listOffset != 0) {
               this.drawArrow(graphics, 0, this.canvas.centerX, 26, 0, 16756224);
            }

            // 9-row clamp over listItems, which holds the current help page.
            scrollEnd = listOffset + 9;
            if (scrollEnd > GameAssets.listItems.length - 1) {
               scrollEnd = GameAssets.listItems.length - 1;
               listOffset = scrollEnd - 9;
               if (listOffset < 0) {
                  listOffset = 0;
               }
            }

            if (scrollEnd < GameAssets.listItems.length - 1) {
               this.drawArrow(graphics, 2, this.canvas.centerX, 152, 0, 16756224);
            }

            rowIndex = 0;

            for(int index = listOffset; index < scrollEnd; ++index) {
               // As in the mode list, the first two entries use a separate colour.
               if (index < 2) {
                  GameAssets.font.drawText(graphics, GameAssets.listItems[index], this.canvas.centerX - 60 + 4, 42 + rowIndex * GameAssets.font.getCellHeight(), 16777215);
               } else {
                  GameAssets.font.drawText(graphics, GameAssets.listItems[index], this.canvas.centerX - 60 + 4, 42 + rowIndex * GameAssets.font.getCellHeight(), 15628577);
               }

               ++rowIndex;
            }

            this.assets.drawSoftKeyRight(graphics, GameAssets.strings[24]);
            break;
         // Settings: a sound row whose label reflects SaveData.soundOn and a wipe row, with the
         // pointer on choice.
         case 13:
            GameAssets.font.drawText(graphics, GameAssets.strings[8], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[8]) >> 1), 2, 16777215);
            switch(SaveData.soundOn) {
            case 0:
               GameAssets.label = GameAssets.strings[37] + " " + GameAssets.strings[39];
               break;
            case 1:
               GameAssets.label = GameAssets.strings[37] + " " + GameAssets.strings[42];
            }

            GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), 70, 16777215);
            GameAssets.font.drawText(graphics, GameAssets.strings[38], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[38]) >> 1), 86, 16777215);
            if (choice == 0) {
               this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.label) >> 1, 70);
            } else if (choice == 1) {
               this.drawPointer(graphics, this.canvas.centerX, GameAssets.font.textWidth(GameAssets.strings[38]) >> 1, 86);
            }

            // Save wipe driven by paint: state 0 shows the question; state 1 shows a message,
            // calls resetSave and advances to 2 in the same frame, so resetSave runs once; state 2
            // keeps the message until getSaveWiped returns 1, then closes the question, returns to
            // state 0 and saves progress.
            if (confirmFlag == 1) {
               switch(GameAssets.popupState) {
               case 0:
                  this.assets.drawLabel(graphics, this.canvas.centerX, this.canvas.height - 32, GameAssets.strings[70], 16777215, 1, 1);
                  this.assets.drawLabel(graphics, this.canvas.width - GameAssets.font.textWidth(GameAssets.strings[2]) - 5, this.canvas.height - 15, GameAssets.strings[2], 16777215, 0, 1);
                  this.assets.drawLabel(graphics, 2, this.canvas.height - 15, GameAssets.strings[1], 16777215, 0, 1);
                  break;
               case 1:
                  this.assets.drawLabel(graphics, this.canvas.centerX, this.canvas.height - 32, GameAssets.strings[71], 16777215, 1, 1);
                  this.assets.resetSave();
                  ++GameAssets.popupState;
                  break;
               case 2:
                  this.assets.drawLabel(graphics, this.canvas.centerX, this.canvas.height - 32, GameAssets.strings[71], 16777215, 1, 1);
                  if (this.assets.getSaveWiped() == 1) {
                     confirmFlag = 0;
                     GameAssets.popupState = 0;
                     this.assets.saveProgress();
                  }
               }
            } else {
               this.assets.drawSoftKeyRight(graphics, GameAssets.strings[24]);
               this.assets.drawSoftKeyLeft(graphics, GameAssets.strings[25]);
            }
            break;
         // Text page from moreGamesLines, same 9-line window as about, with its arrows placed
         // further from the frame.
         case 15:
            GameAssets.font.drawText(graphics, GameAssets.strings[92], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[92]) >> 1), 2, 16777215);
            this.drawFrame(graphics, this.canvas.centerX - 60, 38, 120, 102, 9211020, 0);
            scrollEnd = scrollOffset + 9;
            if (scrollEnd > GameAssets.moreGamesLines.length - 1) {
               scrollEnd = GameAssets.moreGamesLines.length - 1;
               scrollOffset = scrollEnd - 9;
               if (scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }

            if (scrollOffset != 0) {
               this.drawArrow(graphics, 0, this.canvas.centerX, 14, 0, 16756224);
            }

            if (scrollEnd < GameAssets.moreGamesLines.length - 1) {
               this.drawArrow(graphics, 2, this.canvas.centerX, 162, 0, 16756224);
            }

            rowIndex = 0;

            for(int index = scrollOffset; index < scrollEnd; ++index) {
               GameAssets.font.drawText(graphics, GameAssets.moreGamesLines[index], this.canvas.centerX - 60 + 4, 42 + rowIndex * GameAssets.font.getCellHeight(), 16777215);
               ++rowIndex;
            }

            this.assets.drawSoftKeyRight(graphics, GameAssets.strings[24]);
            break;
         // Text page from demoLevelLines; here select starts a level and back returns to the menu.
         case 16:
            GameAssets.font.drawText(graphics, GameAssets.strings[83], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[83]) >> 1), 2, 16777215);
            this.drawFrame(graphics, this.canvas.centerX - 60, 38, 120, 102, 9211020, 0);
            scrollEnd = scrollOffset + 9;
            if (scrollEnd > GameAssets.demoLevelLines.length - 1) {
               scrollEnd = GameAssets.demoLevelLines.length - 1;
               scrollOffset = scrollEnd - 9;
               if (scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }

            if (scrollOffset != 0) {
               this.drawArrow(graphics, 0, this.canvas.centerX, 26, 0, 16756224);
            }

            if (scrollEnd < GameAssets.demoLevelLines.length - 1) {
               this.drawArrow(graphics, 2, this.canvas.centerX, 152, 0, 16756224);
            }

            rowIndex = 0;

            for(int index = scrollOffset; index < scrollEnd; ++index) {
               GameAssets.font.drawText(graphics, GameAssets.demoLevelLines[index], this.canvas.centerX - 60 + 4, 42 + rowIndex * GameAssets.font.getCellHeight(), 16777215);
               ++rowIndex;
            }

            this.assets.drawSoftKeyLeft(graphics, GameAssets.strings[4]);
            this.assets.drawSoftKeyRight(graphics, GameAssets.strings[24]);
            break;
         // Text page from demoOverLines with a subtitle, reached through setState, which zeroes
         // its scroll.
         case 17:
            GameAssets.font.drawText(graphics, GameAssets.strings[83], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[83]) >> 1), 2, 16777215);
            GameAssets.font.drawText(graphics, GameAssets.strings[86], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[86]) >> 1), 2 + GameAssets.font.getCellHeight(), 16502016);
            this.drawFrame(graphics, this.canvas.centerX - 60, 38, 120, 102, 9211020, 0);
            scrollEnd = scrollOffset + 9;
            if (scrollEnd > GameAssets.demoOverLines.length - 1) {
               scrollEnd = GameAssets.demoOverLines.length - 1;
               scrollOffset = scrollEnd - 9;
               if (scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }

            if (scrollOffset != 0) {
               this.drawArrow(graphics, 0, this.canvas.centerX, 26, 0, 16756224);
            }

            if (scrollEnd < GameAssets.demoOverLines.length - 1) {
               this.drawArrow(graphics, 2, this.canvas.centerX, 152, 0, 16756224);
            }

            rowIndex = 0;

            for(int index = scrollOffset; index < scrollEnd; ++index) {
               GameAssets.font.drawText(graphics, GameAssets.demoOverLines[index], this.canvas.centerX - 60 + 4, 42 + rowIndex * GameAssets.font.getCellHeight(), 16777215);
               ++rowIndex;
            }

            // playMode "1" shows only a right soft key; other modes show two, matching onKey,
            // where select acts only for playMode "2".
            if (GameCanvas.playMode.equals("1")) {
               this.assets.drawSoftKeyRight(graphics, GameAssets.strings[5]);
            } else {
               this.assets.drawSoftKeyLeft(graphics, GameAssets.strings[90]);
               this.assets.drawSoftKeyRight(graphics, GameAssets.strings[68]);
            }
            break;
         // Results screen after play. Totals are changed inside paint, guarded by scoreAppliedFlag
         // so they are changed once however many frames are drawn.
         case 99:
            if (GameAssets.mode == 0) {
               // Campaign mode when the HUD end flag is not 2: level 4 uses its own title, other
               // levels the normal one.
               if (this.canvas.hud.endFlag != 2) {
                  if (GameAssets.level == 4) {
                     GameAssets.font.drawText(graphics, GameAssets.strings[44], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[44]) >> 1), 2, 16777215);
                     lineY = GameAssets.font.getCellHeight() + 10;
                  } else {
                     GameAssets.font.drawText(graphics, GameAssets.strings[31], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[31]) >> 1), 2, 16777215);
                     lineY = GameAssets.font.getCellHeight() + 10;
                  }

                  if (scoreAppliedFlag == 0) {
                     // Adds gems - lastScore to gems once. Example: gems 300 and lastScore 200 add
                     // 100, giving 400; then capped at 999999999.
                     SaveData.gems += SaveData.gems - GameAssets.lastScore;
                     if (SaveData.gems > 999999999) {
                        SaveData.gems = 999999999;
                     }

                     // On level 4 the gem total is also added to stars, capped, and a star total
                     // above bestStars becomes the new best and opens initials entry.
                     if (GameAssets.level == 4) {
                        SaveData.stars += SaveData.gems;
                        if (SaveData.stars > 999999999) {
                           SaveData.stars = 999999999;
                        }

                        if (SaveData.stars > SaveData.bestStars) {
                           newRecordFlag = 1;
                           SaveData.bestStars = SaveData.stars;
                        }
                     }

                     scoreAppliedFlag = 1;
                     // Sets the bit for the next level in both masks, so that level becomes
                     // selectable; for level 4 this is bit 5.
                     SaveData.unlockFlags |= 1 << GameAssets.level + 1;
                     SaveData.achievementFlags |= 1 << GameAssets.level + 1;
                  }

                  GameAssets.font.drawText(graphics, GameAssets.strings[34] + " " + GameAssets.lastScore, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[34] + " " + GameAssets.lastScore) >> 1), lineY, 16777215);
                  lineY += GameAssets.font.getCellHeight() + 2;
                  // Shows (gems - lastScore) / 2 when positive. Continuing the example, (400 -
                  // 200) >> 1 = 100, so the line reads "+ 100 X2".
                  if (SaveData.gems - GameAssets.lastScore >> 1 > 0) {
                     GameAssets.font.drawText(graphics, "+ " + (SaveData.gems - GameAssets.lastScore >> 1) + " X2", this.canvas.centerX - (GameAssets.font.textWidth("+ " + (SaveData.gems - GameAssets.lastScore >> 1) + " X2") >> 1), lineY, 16777215);
                     lineY += GameAssets.font.getCellHeight() + 2;
                  }

                  if (GameAssets.level == 4) {
                     this.drawFrame(graphics, 4, 110, 118, 15, 9211020, 0);
                     GameAssets.label = GameAssets.strings[19] + " " + SaveData.stars;
                     textY = 114;
                     GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 628615);
                  } else {
                     this.drawFrame(graphics, 4, 92, 118, 15, 9211020, 0);
                     GameAssets.label = GameAssets.strings[19] + " " + SaveData.stars;
                     textY = 96;
                     GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 628615);
                     this.drawFrame(graphics, 4, 110, 118, 15, 9211020, 0);
                     GameAssets.label = GameAssets.strings[20] + " " + SaveData.gems;
                     textY = 114;
                     GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 628615);
                  }
               } else {
                  // Campaign result with end flag 2: the totals are not changed here, only marked
                  // as applied; onKey later sets gems back to lastScore.
                  GameAssets.font.drawText(graphics, GameAssets.strings[28], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[28]) >> 1), 2, 16777215);
                  lineY = GameAssets.font.getCellHeight() + 10;
                  if (scoreAppliedFlag == 0) {
                     scoreAppliedFlag = 1;
                  }

                  GameAssets.font.drawText(graphics, GameAssets.strings[33] + " " + (SaveData.gems - GameAssets.lastScore), this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[33] + " " + (SaveData.gems - GameAssets.lastScore)) >> 1), lineY, 16777215);
                  lineY += GameAssets.font.getCellHeight() + 2;
                  this.drawFrame(graphics, 4, 92, 118, 15, 9211020, 0);
                  GameAssets.label = GameAssets.strings[19] + " " + SaveData.stars;
                  textY = 96;
                  GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 628615);
                  this.drawFrame(graphics, 4, 110, 118, 15, 9211020, 0);
                  GameAssets.label = GameAssets.strings[20] + " " + SaveData.gems;
                  textY = 114;
                  GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 628615);
               }
            } else {
               // Level mode: a score above the stored levelScores entry for this level replaces it
               // and opens initials entry.
               GameAssets.font.drawText(graphics, GameAssets.strings[28], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[28]) >> 1), 2, 16777215);
               lineY = GameAssets.font.getCellHeight() + 10;
               if (this.canvas.hud.endFlag != 2) {
                  GameAssets.font.drawText(graphics, GameAssets.strings[26] + " " + GameAssets.lastScore, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[26] + " " + GameAssets.lastScore) >> 1), lineY, 16777215);
                  lineY += GameAssets.font.getCellHeight() + 2;
                  if (scoreAppliedFlag == 0) {
                     if (GameAssets.lastScore > SaveData.levelScores[GameAssets.level]) {
                        newRecordFlag = 1;
                        SaveData.levelScores[GameAssets.level] = GameAssets.lastScore;
                     }

                     scoreAppliedFlag = 1;
                  }
               } else {
                  // Level mode with end flag 2 shows a message instead of the score and changes no
                  // record.
                  GameAssets.font.drawText(graphics, GameAssets.strings[33], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[33]) >> 1), lineY, 16777215);
                  lineY += GameAssets.font.getCellHeight() + 2;
                  scoreAppliedFlag = 1;
               }
            }

            // Initials entry: three 15 px boxes centred at (centerX / 2) * (box + 1). Example:
            // centerX 64 gives centres 32, 64 and 96, so the boxes span quarter points of a 128 px
            // screen; arrows above and below mark letterIndex.
            if (newRecordFlag == 1) {
               GameAssets.font.drawText(graphics, GameAssets.strings[32], this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.strings[32]) >> 1), 66, 16777215);
               lineY = 66 + (GameAssets.font.getCellHeight() + 2);

               for(itemIndex = 0; itemIndex < 3; ++itemIndex) {
                  graphics.setColor(0);
                  graphics.fillRect((this.canvas.centerX >> 1) * (itemIndex + 1) - 7, 85, 15, 15);
                  graphics.setColor(16777215);
                  graphics.drawRect((this.canvas.centerX >> 1) * (itemIndex + 1) - 7, 85, 15, 15);
                  GameAssets.font.drawText(graphics, "" + (char)initials[itemIndex], (this.canvas.centerX >> 1) * (itemIndex + 1) - 7 + 6, 89, 16777215);
                  if (letterIndex == itemIndex) {
                     this.drawArrow(graphics, 0, (this.canvas.centerX >> 1) * (itemIndex + 1), 74, 0, 16756224);
                     this.drawArrow(graphics, 2, (this.canvas.centerX >> 1) * (itemIndex + 1), 110, 0, 16756224);
                  }
               }
            } else if (GameAssets.mode == 1) {
               this.drawFrame(graphics, 4, 110, 118, 15, 9211020, 0);
               GameAssets.label = this.assets.getLevelRecord();
               textY = 114;
               GameAssets.font.drawText(graphics, GameAssets.label, this.canvas.centerX - (GameAssets.font.textWidth(GameAssets.label) >> 1), textY, 628615);
            }

            this.assets.drawSoftKeyLeft(graphics, GameAssets.strings[25]);
         }

         // Drawn last so the pause message sits over whatever the screen drew.
         if (GameCanvas.paused) {
            this.drawPausedMessage(graphics);
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Changes the screen; only screen 17 also zeroes scrollOffset, while most transitions in onKey
    * assign screenState directly and keep other state.
    */
   public final void setState(int state) {
      screenState = state;
      if (screenState == 17) {
         scrollOffset = 0;
      }

   }

   // Key bits: 1 up, 2 down, 4 left, 8 right, 16/256 select, 512 back.
   protected final void onKey(int key) {
      // Keys act only when not paused and AppState.active is 1. Directions are tested by equality,
      // so a key value with extra bits moves nothing, while select (16 or 256) and back (512) are
      // tested by bit and still act.
      if (!GameCanvas.paused) {
         if (AppState.active == 1) {
            switch(screenState) {
            // Intro: any non-zero key skips the reveal and moves on one image. With fullVersion
            // "TRUE" the sequence ends after image 1, otherwise after image 2, and introFrame is
            // left on the last image shown.
            case 2:
               if (key == 0) {
                  return;
               }

               // Pushing slideOffset past its cap makes the splash fully uncovered if the same
               // image is drawn again.
               slideOffset = GameAssets.splashImage.getWidth() + 2;
               if (GameCanvas.fullVersion.equals("TRUE")) {
                  ++introFrame;
                  if (introFrame >= 2) {
                     introFrame = 1;
                     screenState = 3;
                  }
               } else {
                  ++introFrame;
                  if (introFrame >= 3) {
                     introFrame = 2;
                     screenState = 3;
                  }
               }
               break;
            // Only select leaves the end image; the four intro image references are dropped before
            // the canvas resets the game, and screens after this do not draw them.
            case 3:
               if ((key & 256) != 256 && (key & 16) != 16) {
                  return;
               }

               screenState = 4;
               GameAssets.introImage1 = null;
               GameAssets.introImage2 = null;
               GameAssets.splashImage = null;
               GameAssets.endImage = null;
               this.canvas.resetGame();
               break;
            case 4:
               // With the exit question open: select closes the app, back cancels, other keys do
               // nothing.
               if (quitSelected) {
                  if ((key & 256) == 256 || (key & 16) == 16) {
                     this.canvas.closeApp();
                  }

                  if ((key & 512) != 512) {
                     return;
                  }

                  quitSelected = false;
                  return;
               }

               // Up moves the cursor and wraps to the last row of the current layout: 6 or 5 with
               // both modes set, 6 for playMode "0", 5 or 4 without a store, 5 with both "0".
               // These must match the rows drawn in paint.
               if (key == 1) {
                  if (!GameCanvas.playMode.equals("0") && !GameCanvas.storeMode.equals("0")) {
                     if (GameCanvas.playMode.equals("2")) {
                        --menuIndex;
                        if (menuIndex < 0) {
                           menuIndex = 6;
                        }
                     } else {
                        --menuIndex;
                        if (menuIndex < 0) {
                           menuIndex = 5;
                        }
                     }
                  } else if (GameCanvas.playMode.equals("0") && !GameCanvas.storeMode.equals("0")) {
                     --menuIndex;
                     if (menuIndex < 0) {
                        menuIndex = 6;
                     }
                  } else if (!GameCanvas.playMode.equals("0") && GameCanvas.storeMode.equals("0")) {
                     if (GameCanvas.playMode.equals("2")) {
                        --menuIndex;
                        if (menuIndex < 0) {
                           menuIndex = 5;
                        }
                     } else {
                        --menuIndex;
                        if (menuIndex < 0) {
                           menuIndex = 4;
                        }
                     }
                  } else {
                     --menuIndex;
                     if (menuIndex < 0) {
                        menuIndex = 5;
                     }
                  }
               }

               // Down wraps back to row 0 past the same last-row values used for up.
               if (key == 2) {
                  if (!GameCanvas.playMode.equals("0") && !GameCanvas.storeMode.equals("0")) {
                     if (GameCanvas.playMode.equals("2")) {
                        ++menuIndex;
                        if (menuIndex > 6) {
                           menuIndex = 0;
                        }
                     } else {
                        ++menuIndex;
                        if (menuIndex > 5) {
                           menuIndex = 0;
                        }
                     }
                  } else if (GameCanvas.playMode.equals("0") && !GameCanvas.storeMode.equals("0")) {
                     ++menuIndex;
                     if (menuIndex > 6) {
                        menuIndex = 0;
                     }
                  } else if (!GameCanvas.playMode.equals("0") && GameCanvas.storeMode.equals("0")) {
                     if (GameCanvas.playMode.equals("2")) {
                        ++menuIndex;
                        if (menuIndex > 5) {
                           menuIndex = 0;
                        }
                     } else {
                        ++menuIndex;
                        if (menuIndex > 4) {
                           menuIndex = 0;
                        }
                     }
                  } else {
                     ++menuIndex;
                     if (menuIndex > 5) {
                        menuIndex = 0;
                     }
                  }
               }

               // From here only select matters; the case numbers below follow the row order drawn
               // in paint for each layout.
               if ((key & 256) != 256 && (key & 16) != 16) {
                  return;
               }

               if (!GameCanvas.playMode.equals("0") && !GameCanvas.storeMode.equals("0")) {
                  if (GameCanvas.playMode.equals("2")) {
                     // Layout with both modes and playMode "2": row 0 opens urlA and closes the
                     // app whether or not the request succeeds; row 2 opens urlB the same way for
                     // storeMode "2" or shows the text page otherwise; rows 3 to 5 open settings,
                     // help and about; row 6 asks to exit.
                     switch(menuIndex) {
                     case 0:
                        if (GameCanvas.playMode.equals("2")) {
                           try {
                              this.canvas.midlet.platformRequest(GameCanvas.urlA);
                              this.canvas.closeApp();
                           } catch (Exception ex) {
                              this.canvas.closeApp();
                           }
                        } else {
                           this.setState(17);
                        }
                        break;
                     case 1:
                        screenState = 16;
                        subIndex = 0;
                        break;
                     case 2:
                        if (GameCanvas.storeMode.equals("2")) {
                           try {
                              this.canvas.midlet.platformRequest(GameCanvas.urlB);
                              this.canvas.closeApp();
                           } catch (Exception ex) {
                              this.canvas.closeApp();
                           }
                        } else {
                           screenState = 15;
                        }
                        break;
                     case 3:
                        screenState = 13;
                        choice = 0;
                        GameAssets.popupState = 0;
                        break;
                     case 4:
                        screenState = 12;
                        // Help always starts from strings[52], the first page; pageIndex is left
                        // as it is, and reset sets it to 0 when help is left.
                        GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[52], 100, 900, 2);
                        subIndex = 0;
                        break;
                     case 5:
                        screenState = 11;
                        subIndex = 0;
                        break;
                     case 6:
                        quitSelected = true;
                     }
                  } else {
                     // Same layout without the extra first row, so every option moves up by one
                     // index.
                     switch(menuIndex) {
                     case 0:
                        screenState = 16;
                        subIndex = 0;
                        break;
                     case 1:
                        if (GameCanvas.storeMode.equals("2")) {
                           try {
                              this.canvas.midlet.platformRequest(GameCanvas.urlB);
                              this.canvas.closeApp();
                           } catch (Exception ex) {
                              this.canvas.closeApp();
                           }
                        } else {
                           screenState = 15;
                        }
                        break;
                     case 2:
                        screenState = 13;
                        choice = 0;
                        GameAssets.popupState = 0;
                        break;
                     case 3:
                        screenState = 12;
                        GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[52], 100, 900, 2);
                        subIndex = 0;
                        break;
                     case 4:
                        screenState = 11;
                        subIndex = 0;
                        break;
                     case 5:
                        quitSelected = true;
                     }
                  }
               } else if (GameCanvas.playMode.equals("0") && !GameCanvas.storeMode.equals("0")) {
                  // Layout for playMode "0": row 0 opens the mode list with its first page loaded
                  // and scrolled to the top, row 2 opens the records screen in level mode at level
                  // 0.
                  switch(menuIndex) {
                  case 0:
                     screenState = 5;
                     subIndex = 0;
                     listOffset = 0;
                     GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[53 + subIndex], 100, 900, 2);
                     break;
                  case 1:
                     if (GameCanvas.storeMode.equals("2")) {
                        try {
                           this.canvas.midlet.platformRequest(GameCanvas.urlB);
                           this.canvas.closeApp();
                        } catch (Exception ex) {
                           this.canvas.closeApp();
                        }
                     } else {
                        screenState = 15;
                     }
                     break;
                  case 2:
                     screenState = 10;
                     GameAssets.level = 0;
                     GameAssets.mode = 1;
                     subIndex = 0;
                     break;
                  case 3:
                     screenState = 13;
                     choice = 0;
                     GameAssets.popupState = 0;
                     break;
                  case 4:
                     screenState = 12;
                     GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[52], 100, 900, 2);
                     subIndex = 0;
                     break;
                  case 5:
                     screenState = 11;
                     subIndex = 0;
                     break;
                  case 6:
                     quitSelected = true;
                  }
               } else if (!GameCanvas.playMode.equals("0") && GameCanvas.storeMode.equals("0")) {
                  if (GameCanvas.playMode.equals("2")) {
                     switch(menuIndex) {
                     case 0:
                        if (GameCanvas.playMode.equals("2")) {
                           try {
                              this.canvas.midlet.platformRequest(GameCanvas.urlA);
                              this.canvas.closeApp();
                           } catch (Exception ex) {
                              this.canvas.closeApp();
                           }
                        } else {
                           this.setState(17);
                        }
                        break;
                     case 1:
                        screenState = 16;
                        subIndex = 0;
                        break;
                     case 2:
                        screenState = 13;
                        choice = 0;
                        GameAssets.popupState = 0;
                        break;
                     case 3:
                        screenState = 12;
                        GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[52], 100, 900, 2);
                        subIndex = 0;
                        break;
                     case 4:
                        screenState = 11;
                        subIndex = 0;
                        break;
                     case 5:
                        quitSelected = true;
                     }
                  } else {
                     switch(menuIndex) {
                     case 0:
                        screenState = 16;
                        subIndex = 0;
                        break;
                     case 1:
                        screenState = 13;
                        choice = 0;
                        GameAssets.popupState = 0;
                        break;
                     case 2:
                        screenState = 12;
                        GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[52], 100, 900, 2);
                        subIndex = 0;
                        break;
                     case 3:
                        screenState = 11;
                        subIndex = 0;
                        break;
                     case 4:
                        quitSelected = true;
                     }
                  }
               } else {
                  // Layout with both modes "0": mode list, records, settings, help, about and exit
                  // in the order strings 6 to 11 are drawn.
                  switch(menuIndex) {
                  case 0:
                     screenState = 5;
                     subIndex = 0;
                     listOffset = 0;
                     GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[53 + subIndex], 100, 900, 2);
                     break;
                  case 1:
                     screenState = 10;
                     GameAssets.level = 0;
                     GameAssets.mode = 1;
                     subIndex = 0;
                     break;
                  case 2:
                     screenState = 13;
                     choice = 0;
                     GameAssets.popupState = 0;
                     break;
                  case 3:
                     screenState = 12;
                     GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[52], 100, 900, 2);
                     subIndex = 0;
                     break;
                  case 4:
                     screenState = 11;
                     subIndex = 0;
                     break;
                  case 5:
                     quitSelected = true;
                  }
               }
               break;
            case 5:
               // Left and right flip between the two mode pages, reload that page's text and
               // scroll it back to the top.
               if (key == 4) {
                  --subIndex;
                  if (subIndex < 0) {
                     subIndex = 1;
                  }

                  listOffset = 0;
                  GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[53 + subIndex], 100, 900, 2);
               }

               if (key == 8) {
                  ++subIndex;
                  if (subIndex > 1) {
                     subIndex = 0;
                  }

                  listOffset = 0;
                  GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[53 + subIndex], 100, 900, 2);
               }

               // Up stops at row 0; down is unbounded here because paint clamps listOffset to the
               // list length.
               if (key == 1) {
                  --listOffset;
                  if (listOffset < 0) {
                     listOffset = 0;
                  }
               }

               if (key == 2) {
                  ++listOffset;
               }

               // Page 0 starts the campaign path through the continue prompt with the cursor on
               // the saved canContinue value; page 1 goes straight to level selection in level
               // mode with the level list shown.
               if ((key & 256) == 256 || (key & 16) == 16) {
                  switch(subIndex) {
                  case 0:
                     GameAssets.mode = 0;
                     GameAssets.level = 0;
                     confirmFlag = 0;
                     selection = SaveData.canContinue;
                     screenState = 6;
                     break;
                  case 1:
                     GameAssets.mode = 1;
                     GameAssets.level = 0;
                     screenState = 8;
                     pickingDifficulty = 0;
                  }
               }

               // Back returns to the main menu at row 0 and drops the loaded list.
               if ((key & 512) != 512) {
                  return;
               }

               screenState = 4;
               menuIndex = 0;
               listOffset = 0;
               GameAssets.listItems = null;
               break;
            case 6:
               // With saved progress: up and down toggle between the two rows; select on row 0
               // opens confirmation and on row 1 moves on keeping progress; back returns to the
               // mode list.
               if (SaveData.canContinue == 1) {
                  if (confirmFlag == 0) {
                     if (key == 1) {
                        --selection;
                        if (selection < 0) {
                           selection = 1;
                        }
                     }

                     if (key == 2) {
                        ++selection;
                        if (selection > 1) {
                           selection = 0;
                        }
                     }

                     if ((key & 256) == 256 || (key & 16) == 16) {
                        if (selection == 0) {
                           confirmFlag = 1;
                        } else {
                           this.openShopOrLevelSelect();
                        }
                     }

                     if ((key & 512) != 512) {
                        return;
                     }

                     screenState = 5;
                     return;
                  }

                  // Inside the confirmation, back closes it and select clears the campaign before
                  // moving on.
                  if ((key & 512) == 512) {
                     confirmFlag = 0;
                  }

                  if ((key & 256) == 256 || (key & 16) == 16) {
                     this.clearCampaign();
                     this.openShopOrLevelSelect();
                  }
                  break;
               }

               // Without saved progress there is no choice: select clears the campaign and moves
               // on, back returns to the mode list.
               if ((key & 512) == 512) {
                  screenState = 5;
               }

               if ((key & 256) == 256 || (key & 16) == 16) {
                  this.clearCampaign();
                  this.openShopOrLevelSelect();
               }
               break;
            case 8:
               // Difficulty wraps 0 to 2 and is written straight into SaveData.
               if (pickingDifficulty == 1) {
                  if (key == 1) {
                     --SaveData.difficulty;
                     if (SaveData.difficulty < 0) {
                        SaveData.difficulty = 2;
                     }
                  }

                  if (key == 2) {
                     ++SaveData.difficulty;
                     if (SaveData.difficulty > 2) {
                        SaveData.difficulty = 0;
                     }
                  }
               } else if (GameAssets.mode == 1) {
                  if (key == 1 && GameAssets.level > 0 && (SaveData.achievementFlags & 1 << GameAssets.level - 1) == 1 << GameAssets.level - 1) {
                     --GameAssets.level;
                  }

                  if (key == 2 && GameAssets.level < 4 && (SaveData.achievementFlags & 1 << GameAssets.level + 1) == 1 << GameAssets.level + 1) {
                     ++GameAssets.level;
                  }
               }

               // Campaign level 0 and level mode both need two selects, the first showing the
               // difficulty list and the second starting play; a later campaign level prepares the
               // game and starts at once without asking.
               if ((key & 256) == 256 || (key & 16) == 16) {
                  if (GameAssets.mode == 0) {
                     if (GameAssets.level == 0) {
                        if (pickingDifficulty == 1) {
                           this.startLevel();
                        } else {
                           pickingDifficulty = 1;
                        }
                     } else {
                        this.assets.prepareGame();
                        this.startLevel();
                     }
                  } else if (pickingDifficulty == 1) {
                     this.startLevel();
                  } else {
                     pickingDifficulty = 1;
                  }
               }

               // Back closes the difficulty list first; from the level list it returns to the
               // continue prompt in campaign mode or to the mode list in level mode.
               if ((key & 512) != 512) {
                  return;
               }

               if (pickingDifficulty == 1) {
                  pickingDifficulty = 0;
                  return;
               }

               if (GameAssets.mode == 0) {
                  selection = SaveData.canContinue;
                  confirmFlag = 0;
                  screenState = 6;
                  return;
               }

               selection = SaveData.canContinue;
               confirmFlag = 0;
               screenState = 5;
               break;
            case 9:
               // Cursor wraps over the six trading rows.
               if (key == 1) {
                  --shopIndex;
                  if (shopIndex < 0) {
                     shopIndex = 5;
                  }
               }

               if (key == 2) {
                  ++shopIndex;
                  if (shopIndex > 5) {
                     shopIndex = 0;
                  }
               }

               // Rows 0 to 2 move all, half or a quarter of the gems to stars, rounding down.
               // Example: 7 gems with the half row move 3, leaving 4 gems; the quarter row moves
               // 1, leaving 6. Row 3 restores the snapshot, row 4 opens the help page strings[57]
               // locked to this screen, row 5 goes to level selection keeping the balances.
               if ((key & 256) == 256 || (key & 16) == 16) {
                  switch(shopIndex) {
                  case 0:
                     SaveData.stars += SaveData.gems;
                     SaveData.gems = 0;
                     break;
                  case 1:
                     SaveData.stars += SaveData.gems >> 1;
                     SaveData.gems -= SaveData.gems >> 1;
                     break;
                  case 2:
                     SaveData.stars += SaveData.gems >> 2;
                     SaveData.gems -= SaveData.gems >> 2;
                     break;
                  case 3:
                     SaveData.stars = starsBeforeTrade;
                     SaveData.gems = gemsBeforeTrade;
                     break;
                  case 4:
                     pageIndex = 5;
                     helpFromShop = 1;
                     GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[52 + pageIndex], 100, 900, 2);
                     screenState = 12;
                     break;
                  case 5:
                     screenState = 8;
                     pickingDifficulty = 0;
                     helpFromShop = 0;
                  }

                  // Both balances are kept between 0 and 999999999; since both are capped there,
                  // their sum stays below the int limit and the clamp is reached before overflow.
                  if (SaveData.stars < 0) {
                     SaveData.stars = 0;
                  }

                  if (SaveData.stars >= 999999999) {
                     SaveData.stars = 999999999;
                  }

                  if (SaveData.gems < 0) {
                     SaveData.gems = 0;
                  }

                  if (SaveData.gems >= 999999999) {
                     SaveData.gems = 999999999;
                  }
               }

               // Back undoes all trades by restoring the snapshot and returns to the continue
               // prompt.
               if ((key & 512) != 512) {
                  return;
               }

               selection = SaveData.canContinue;
               confirmFlag = 0;
               subIndex = 0;
               SaveData.stars = starsBeforeTrade;
               SaveData.gems = gemsBeforeTrade;
               screenState = 6;
               helpFromShop = 0;
               break;
            case 10:
               // Left and right switch the records screen between campaign and level views and
               // start again at level 0.
               if (key == 4 || key == 8) {
                  if (GameAssets.mode == 0) {
                     GameAssets.mode = 1;
                  } else {
                     GameAssets.mode = 0;
                  }

                  GameAssets.level = 0;
               }

               // Up and down pick the level, wrapping 0 to 4, only in the level view.
               if (key == 1 && GameAssets.mode == 1) {
                  --GameAssets.level;
                  if (GameAssets.level < 0) {
                     GameAssets.level = 4;
                  }
               }

               if (key == 2 && GameAssets.mode == 1) {
                  ++GameAssets.level;
                  if (GameAssets.level > 4) {
                     GameAssets.level = 0;
                  }
               }

               // Back clears mode and level to 0 before returning to the main menu.
               if ((key & 512) != 512) {
                  return;
               }

               GameAssets.level = 0;
               GameAssets.mode = 0;
               screenState = 4;
               menuIndex = 0;
               break;
            case 11:
               if (key == 1) {
                  --scrollOffset;
                  if (scrollOffset < 0) {
                     scrollOffset = 0;
                  }
               }

               if (key == 2) {
                  ++scrollOffset;
               }

               if ((key & 512) != 512) {
                  return;
               }

               this.reset(1);
               screenState = 4;
               menuIndex = 0;
               break;
            case 12:
               // Left and right page through help pages 0 to 6 with wrap, reloading the page and
               // scrolling to the top; disabled when opened from trading.
               if (helpFromShop == 0) {
                  if (key == 4) {
                     --pageIndex;
                     if (pageIndex < 0) {
                        pageIndex = 6;
                     }

                     listOffset = 0;
                     GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[52 + pageIndex], 100, 900, 2);
                  }

                  if (key == 8) {
                     ++pageIndex;
                     if (pageIndex > 6) {
                        pageIndex = 0;
                     }

                     listOffset = 0;
                     GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[52 + pageIndex], 100, 900, 2);
                  }
               }

               if (key == 1) {
                  --listOffset;
                  if (listOffset < 0) {
                     listOffset = 0;
                  }
               }

               if (key == 2) {
                  ++listOffset;
               }

               if ((key & 512) != 512) {
                  return;
               }

               // Back from menu help resets state and returns to the menu; back from trading help
               // reloads the mode list text and returns to trading with the cursor on the move-on
               // row, keeping the trade snapshot.
               if (helpFromShop == 0) {
                  this.reset(1);
                  GameAssets.listItems = null;
                  screenState = 4;
                  menuIndex = 0;
                  return;
               }

               listOffset = 0;
               pageIndex = 0;
               GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[53 + subIndex], 100, 900, 2);
               screenState = 9;
               shopIndex = 5;
               break;
            case 13:
               // Without the question open: up and down toggle the cursor, select on the sound row
               // stops sound and flips soundOn between 0 and 1, select on the wipe row opens the
               // question, back saves settings and returns to the menu.
               if (confirmFlag == 0) {
                  if (key == 1) {
                     --choice;
                     if (choice < 0) {
                        choice = 1;
                     }
                  }

                  if (key == 2) {
                     ++choice;
                     if (choice > 1) {
                        choice = 0;
                     }
                  }

                  if ((key & 256) == 256 || (key & 16) == 16) {
                     if (choice == 0) {
                        this.assets.stopSound();
                        ++SaveData.soundOn;
                        if (SaveData.soundOn > 1) {
                           SaveData.soundOn = 0;
                        }
                     } else if (choice == 1) {
                        confirmFlag = 1;
                     }
                  }

                  if ((key & 512) != 512) {
                     return;
                  }

                  this.reset(1);
                  GameAssets.storage.save();
                  screenState = 4;
                  menuIndex = 0;
                  return;
               }

               // Keys answer the question only while popupState is 0; select sets it to 1 and
               // paint carries out the wipe, and until paint closes the question keys are ignored.
               if (GameAssets.popupState == 0) {
                  if ((key & 512) == 512) {
                     confirmFlag = 0;
                  }

                  if ((key & 256) == 256 || (key & 16) == 16) {
                     GameAssets.popupState = 1;
                  }
               }
               break;
            case 15:
               if (key == 1) {
                  --scrollOffset;
                  if (scrollOffset < 0) {
                     scrollOffset = 0;
                  }
               }

               if (key == 2) {
                  ++scrollOffset;
               }

               if ((key & 512) != 512) {
                  return;
               }

               this.reset(1);
               screenState = 4;
               menuIndex = 0;
               break;
            case 16:
               if (key == 1) {
                  --scrollOffset;
                  if (scrollOffset < 0) {
                     scrollOffset = 0;
                  }
               }

               if (key == 2) {
                  ++scrollOffset;
               }

               // Back resets state and goes to the menu; select starts level 0 in level mode at
               // difficulty 0.
               if ((key & 512) == 512) {
                  this.reset(1);
                  screenState = 4;
                  menuIndex = 0;
               }

               if ((key & 256) != 256 && (key & 16) != 16) {
                  return;
               }

               GameAssets.mode = 1;
               GameAssets.level = 0;
               SaveData.difficulty = 0;
               this.startLevel();
               break;
            case 17:
               if (key == 1) {
                  --scrollOffset;
                  if (scrollOffset < 0) {
                     scrollOffset = 0;
                  }
               }

               if (key == 2) {
                  ++scrollOffset;
               }

               // Back returns to the menu; select opens urlA and closes the app only for playMode
               // "2", otherwise it does nothing.
               if ((key & 512) == 512) {
                  this.reset(1);
                  screenState = 4;
                  menuIndex = 0;
               }

               if ((key & 256) != 256 && (key & 16) != 16) {
                  return;
               }

               if (!GameCanvas.playMode.equals("2")) {
                  return;
               }

               try {
                  this.canvas.midlet.platformRequest(GameCanvas.urlA);
                  this.canvas.closeApp();
               } catch (Exception ex) {
                  this.canvas.closeApp();
               }
               break;
            case 99:
               // Keys wait until paint has applied the result, so the totals cannot be skipped
               // past.
               if (scoreAppliedFlag != 1) {
                  return;
               }

               // Left and right choose a box with wrap; up and down step its letter, wrapping 65
               // to 90 and back, so up on A gives Z.
               if (newRecordFlag == 1) {
                  if (key == 4) {
                     --letterIndex;
                     if (letterIndex < 0) {
                        letterIndex = 2;
                     }
                  }

                  if (key == 8) {
                     ++letterIndex;
                     if (letterIndex > 2) {
                        letterIndex = 0;
                     }
                  }

                  if (key == 1) {
                     --initials[letterIndex];
                     if (initials[letterIndex] < 65) {
                        initials[letterIndex] = 90;
                     }
                  }

                  if (key == 2) {
                     ++initials[letterIndex];
                     if (initials[letterIndex] > 90) {
                        initials[letterIndex] = 65;
                     }
                  }
               }

               if ((key & 256) != 256 && (key & 16) != 16) {
                  return;
               }

               // A new record stores the three letters in the per-level table in level mode or in
               // the best-campaign slot otherwise, then saves.
               if (newRecordFlag == 1) {
                  if (GameAssets.mode == 1) {
                     SaveData.initials[GameAssets.level][0] = initials[0];
                     SaveData.initials[GameAssets.level][1] = initials[1];
                     SaveData.initials[GameAssets.level][2] = initials[2];
                     GameAssets.storage.save();
                  } else {
                     SaveData.bestInitials[0] = initials[0];
                     SaveData.bestInitials[1] = initials[1];
                     SaveData.bestInitials[2] = initials[2];
                     GameAssets.storage.save();
                  }
               }

               // Level mode: reset(0) keeps the level so the player returns to the level list on
               // the level just played, and subIndex 1 makes the reload below fetch the level-mode
               // page.
               if (GameAssets.mode == 1) {
                  this.reset(0);
                  subIndex = 1;
                  screenState = 8;
                  pickingDifficulty = 0;
               } else {
                  // Finishing level 4 without end flag 2 ends the campaign and returns to the
                  // menu.
                  if (GameAssets.level == 4 && this.canvas.hud.endFlag != 2) {
                     this.reset(1);
                     this.assets.endCampaign();
                     screenState = 4;
                  } else {
                     // End flag 2 sets gems back to lastScore, since gems minus (gems minus
                     // lastScore) is lastScore, and floors it at 0.
                     if (this.canvas.hud.endFlag == 2) {
                        SaveData.gems -= SaveData.gems - GameAssets.lastScore;
                        if (SaveData.gems <= 0) {
                           SaveData.gems = 0;
                        }
                     }

                     // reset(1) zeroes the level, then openShopOrLevelSelect picks the highest
                     // unlocked level and opens trading or level selection; canContinue is then
                     // set to 1.
                     this.reset(1);
                     this.openShopOrLevelSelect();
                     SaveData.canContinue = 1;
                  }

                  this.assets.saveProgress();
               }

               // Reloads the mode list text for subIndex so the list screens have text after
               // results.
               GameAssets.listItems = this.assets.loadList(GameAssets.font, GameAssets.strings[53 + subIndex], 100, 900, 2);
               break;
            default:
               return;
            }
         }
      } else if (AppState.active == 1 && ((key & 256) == 256 || (key & 16) == 16)) {
         this.canvas.showExit();
      }

   }

   /**
    * Ends the campaign through assets and then reads canContinue again, so the prompt cursor
    * matches its value after ending.
    */
   private void clearCampaign() {
      this.assets.endCampaign();
      selection = SaveData.canContinue;
      confirmFlag = 0;
   }

   /**
    * Moves on from the campaign prompt or results. With gems, the balances are saved as the undo
    * point and trading opens with the cursor on the move-on row; with no gems trading is skipped
    * and level selection shows the level list.
    */
   private void openShopOrLevelSelect() {
      this.selectHighestOpenLevel();
      if (SaveData.gems > 0) {
         gemsBeforeTrade = SaveData.gems;
         starsBeforeTrade = SaveData.stars;
         screenState = 9;
         shopIndex = 5;
      } else {
         screenState = 8;
         pickingDifficulty = 0;
      }
   }

   /**
    * Picks the highest set bit among bits 0 to 4 of unlockFlags, since later bits overwrite
    * earlier ones. Example: flags 0b0111 give level 2; no bits set leave level 0.
    */
   private void selectHighestOpenLevel() {
      GameAssets.level = 0;

      for(byte bit = 0; bit < 5; ++bit) {
         if ((SaveData.unlockFlags & 1 << bit) == 1 << bit) {
            GameAssets.level = bit;
         }
      }

   }

   /**
    * Hands control to the canvas play state, 5.
    */
   private void startLevel() {
      this.canvas.setState((byte)5);
   }

   /**
    * Clears every cursor, scroll, popup and results field and sets initials to AAA with a new
    * array. resetLevel 1 also sets GameAssets.level to 0; 0 keeps the level, which the results
    * screen uses to return to the same level.
    */
   public final void reset(int resetLevel) {
      introFrame = 0;
      introTimer = 0;
      slideOffset = 0;
      quitSelected = false;
      menuIndex = 0;
      subIndex = 0;
      scrollOffset = 0;
      rowIndex = 0;
      scrollEnd = 0;
      pageIndex = 0;
      listOffset = 0;
      helpFromShop = 0;
      choice = 0;
      menuIndex = 0;
      choice = 0;
      blinkOn = true;
      animFrame = 0;
      scrollOffset = 0;
      GameAssets.label = "";
      // The prompt cursor starts on the saved canContinue value, so continue is preselected when
      // progress exists.
      selection = SaveData.canContinue;
      confirmFlag = 0;
      if (resetLevel == 1) {
         GameAssets.level = 0;
      }

      textY = 0;
      newRecordFlag = 0;
      scoreAppliedFlag = 0;
      lineY = 0;
      letterIndex = 0;
      initials = new byte[3];
      initials[0] = 65;
      initials[1] = 65;
      initials[2] = 65;
      gemsBeforeTrade = 0;
      starsBeforeTrade = 0;
      shopIndex = 0;
      choice = 0;
      this.tickElapsed = 0L;
   }

   /**
    * Two nested outlines, the outer in borderColor and the inner in colour 0, then an optional
    * fill inside them; fillColor -1 skips the fill. Example: x 4 and width 118 give outlines at
    * columns 4 to 122 and 5 to 121 and a fill over 6 to 120.
    */
   public final void drawFrame(Graphics graphics, int x, int y, int width, int height, int borderColor, int fillColor) {
      graphics.setColor(borderColor);
      graphics.drawRect(x, y, width, height);
      graphics.setColor(0);
      graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
      if (fillColor != -1) {
         graphics.setColor(fillColor);
         graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
      }

   }

   /**
    * Adds the canvas frame delta and fires a tick once 100 ms have gathered; the count is set to
    * 0, not reduced, so time past 100 ms is dropped.
    */
   private void updateTimer() {
      this.tickElapsed += this.canvas.deltaTime;
      if (this.tickElapsed >= 100L) {
         this.tickElapsed = 0L;
         blinkOn = !blinkOn;
         if (!GameCanvas.paused) {
            ++animFrame;
            if (animFrame > 3) {
               animFrame = 0;
            }
         }

         // On the intro screen each tick counts toward the 30-tick image change, with the same end
         // rule as a key press; reaching the last image moves to screen 3 and returns.
         if (screenState == 2 && !GameCanvas.paused) {
            ++introTimer;
            if (introTimer >= 30) {
               introTimer = 0;
               if (GameCanvas.fullVersion.equals("TRUE")) {
                  ++introFrame;
                  if (introFrame >= 2) {
                     introFrame = 1;
                     screenState = 3;
                     return;
                  }
               } else {
                  ++introFrame;
                  if (introFrame >= 3) {
                     introFrame = 2;
                     screenState = 3;
                     return;
                  }
               }
            }
         }
      }

   }

   /**
    * Pause message centred on screen with a label at bottom left.
    */
   private void drawPausedMessage(Graphics graphics) {
      this.assets.drawLabel(graphics, this.canvas.centerX, this.canvas.centerY, GameAssets.strings[64], 16777215, 1, 1);
      this.assets.drawLabel(graphics, 2, this.canvas.height - 15, GameAssets.strings[65], 16777215, 0, 1);
   }

   /**
    * Draws frame 0 of the arrow sheet on both sides of a centred label, each 8 px clear of the
    * text and 2 px above its baseline. The left copy is also moved left by its own cell width so
    * its right edge sits 8 px from the text.
    */
   private void drawPointer(Graphics graphics, int centerX, int halfWidth, int y) {
      GameAssets.arrowSheet.drawFrame(graphics, 0, centerX - halfWidth - (GameAssets.arrowSheet.getCellWidth() + 8), y - 2);
      GameAssets.arrowSheet.drawFrame(graphics, 0, centerX + halfWidth + 8, y - 2);
   }

   // direction: 0 up, 1 right, 2 down, 3 left
   public final void drawArrow(Graphics graphics, int direction, int x, int y, int outlineColor, int fillColor) {
      // The outline colour is set first; the clip is widened to the full canvas so a clip left by
      // earlier drawing cannot cut the arrow off.
      graphics.setColor(outlineColor);
      graphics.setClip(0, 0, this.canvas.width, this.canvas.height);
      switch(direction) {
      // Up: shifted left 9 px so the arrow is centred on x, an outlined triangle with a 10 px base
      // at y + 10 and filled rows 2, 4, 6 and 8 px wide.
      case 0:
         x -= 9;
         graphics.fillRect(x + 4, y + 10, 10, 1);
         graphics.drawLine(x + 8, y + 5, x + 4, y + 9);
         graphics.drawLine(x + 9, y + 5, x + 13, y + 9);
         graphics.setColor(fillColor);
         graphics.fillRect(x + 8, y + 6, 2, 1);
         graphics.fillRect(x + 7, y + 7, 4, 1);
         graphics.fillRect(x + 6, y + 8, 6, 1);
         graphics.fillRect(x + 5, y + 9, 8, 1);
         break;
      // Right: shifted up 3 px and drawn from x + 7 to x + 12, so it sits just right of the given
      // point.
      case 1:
         y -= 3;
         graphics.drawLine(x + 7, y + 4, x + 7, y + 13);
         graphics.drawLine(x + 8, y + 4, x + 12, y + 8);
         graphics.drawLine(x + 8, y + 13, x + 12, y + 9);
         graphics.setColor(fillColor);
         graphics.fillRect(x + 8, y + 5, 1, 8);
         graphics.fillRect(x + 9, y + 6, 1, 6);
         graphics.fillRect(x + 10, y + 7, 1, 4);
         graphics.fillRect(x + 11, y + 8, 1, 2);
         break;
      // Down: shifted left 9 px and up 16 px, so the triangle spans about y - 9 to y - 4 and
      // points down toward y.
      case 2:
         x -= 9;
         y -= 16;
         graphics.fillRect(x + 4, y + 7, 10, 1);
         graphics.drawLine(x + 4, y + 8, x + 8, y + 12);
         graphics.drawLine(x + 13, y + 8, x + 9, y + 12);
         graphics.setColor(fillColor);
         graphics.fillRect(x + 5, y + 8, 8, 1);
         graphics.fillRect(x + 6, y + 9, 6, 1);
         graphics.fillRect(x + 7, y + 10, 4, 1);
         graphics.fillRect(x + 8, y + 11, 2, 1);
         break;
      // Left: shifted left 18 px so the tip ends about 13 px left of x, mirroring the right arrow;
      // other direction values draw nothing.
      case 3:
         x -= 18;
         y -= 3;
         graphics.fillRect(x + 10, y + 4, 1, 10);
         graphics.drawLine(x + 9, y + 4, x + 5, y + 8);
         graphics.drawLine(x + 9, y + 13, x + 5, y + 9);
         graphics.setColor(fillColor);
         graphics.fillRect(x + 9, y + 5, 1, 8);
         graphics.fillRect(x + 8, y + 6, 1, 6);
         graphics.fillRect(x + 7, y + 7, 1, 4);
         graphics.fillRect(x + 6, y + 8, 1, 2);
         break;
      default:
         break;
      }

   }
}
