/*
 * Draws a 31-pixel-tall horizontal rule with end caps. Around a slot rectangle set by layoutSlots,
 * it also draws two reel images joined to the caps by a 1-pixel line. startRound places four
 * sprites from bank 6 and starts their keyed frames. onMove then steps phase by elapsed time,
 * showing and hiding the sprites in pairs, and finally pauses the shared timer. recycle detaches
 * the panel and removes both the timer and the panel from the world clock.
 */
package unnamed;

public final class SlotPanel extends Sprite {
   // variables
   public ImageHeader rightCap, leftCap, centerReel;
   /**
    * Clock child that startRound unpauses and the last phase rewinds and pauses.
    */
   public ChildGroup timer;
   public Sprite[] slotSprites = new Sprite[4];
   public short[][] slotFrames = new short[4][];
   public Resampler[] slotGauges = new Resampler[4];
   /**
    * Screen rectangles as x, y, width and height. The reels surround leftRect, and rightRect, when
    * it has a size, moves the second reel to its right.
    */
   public short[] leftRect = new short[4];
   public short[] rightRect = new short[4];
   /**
    * 0 means idle; 1 to 4 are the steps of a round that onMove advances.
    */
   public int phase = 0;
   public int elapsed;

   public SlotPanel(int mode) {
      super();

      // Bank 6 is read by fixed index: 0 the centre reel, 1 and 2 the caps, 3 the timer, and 4 to
      // 7, 8 to 11 and 12 to 15 the frames, gauges and sprites, so slot i uses entries i+4, i+8 and
      // i+12.
      var bank = ((GameScreen2) GameBoard.context.world).getSprite((byte) 6, true);
      this.rightCap = (ImageHeader) bank.getValue(2);
      this.leftCap = (ImageHeader) bank.getValue(1);
      this.centerReel = (ImageHeader) bank.getValue(0);
      this.timer = (ChildGroup) bank.getValue(3);
      this.timer.start();
      this.timer.position = 0;
      this.timer.paused = true;

      for(int i = 0; i < 4; ++i) {
         this.slotSprites[i] = (Sprite) bank.getValue(i + 12);
         this.slotFrames[i] = (short[]) bank.getValue(i + 4);
         this.slotGauges[i] = (Resampler) bank.getValue(i + 8);
      }

      var bounds = new short[4];
      // Mode -1 places the panel at x 2 with width 317. Modes 1 and 2 place it at x -7, y 86 with
      // width 335. Any other mode leaves x, y and width at 0.
      switch(mode) {
         case -1:
            bounds[0] = 2;
            bounds[2] = 317;
            break;
         case 1:
         case 2:
            bounds[0] = -7;
            bounds[1] = 86;
            bounds[2] = 335;
      }

      bounds[3] = 31;
      this.setBoundsArray(bounds);
      this.start();
   }

   @Override
   public final void setParent(GroupNode parent) {
      super.setParent(parent);

      for(int i = 0; i < 4; ++i) {
         this.slotSprites[i].setParent(parent);
      }

   }

   public final void layoutSlots(LayoutNode anchor, LayoutNode rightAnchor, int slotWidth, int rightSlotWidth, boolean centerSlot) {
      this.leftRect[0] = anchor.getScreenX();
      this.leftRect[1] = anchor.getScreenY();
      this.leftRect[2] = anchor.width;
      this.leftRect[3] = anchor.height;
      if(rightAnchor != null) {
         this.rightRect[0] = rightAnchor.getScreenX();
         this.rightRect[1] = rightAnchor.getScreenY();
         this.rightRect[2] = rightAnchor.width;
         this.rightRect[3] = rightAnchor.height;
      } else {
         this.rightRect[3] = 0;
         this.rightRect[2] = 0;
      }

      short[] bounds = GameBoard.copyRect(this.getBounds());
      // Centres the panel vertically on the anchor: anchor y 100, anchor height 41 and panel
      // height 31 give 100 + ((41 + 1 - 31) >> 1) = 105.
      bounds[1] = (short)(this.leftRect[1] + (this.leftRect[3] + 1 - bounds[3] >> 1));
      this.setBoundsArray(bounds);
      // A negative width keeps the anchor's own width. With centerSlot, a narrower slot is centred
      // on the anchor: anchor width 100 and slot width 60 move x right by 20.
      if(slotWidth >= 0) {
         if(centerSlot) {
            this.leftRect[0] = (short)(this.leftRect[0] + (this.leftRect[2] - slotWidth >> 1));
         }

         this.leftRect[2] = (short)slotWidth;
      }

      if(rightSlotWidth >= 0) {
         this.rightRect[2] = (short)rightSlotWidth;
      }

   }

   public final void startRound() {
      for(int i = 0; i < 4; ++i) {
         LayoutNode sprite = this.slotSprites[i];
         short[] bounds = GameBoard.copyRect(sprite.getBounds());
         // Sprites 0 and 1 start at x 14, and sprites 2 and 3 at x 300, all 11 pixels below the
         // panel's top.
         bounds[0] = (short)(i < 2?14:300);
         bounds[1] = (short)(this.getBounds()[1] + 11);
         sprite.setBoundsArray(bounds);
      }

      int[] offsets = new int[2];
      offsets[1] = 0;
      int startX = this.leftRect[0] - 6;
      int centerHalf = this.centerReel.width >> 1;
      // Offsets are relative to each sprite's current screen x and aim at where draw puts the
      // reels. That is slot left - 6 - half the reel width on the left, and slot right + 6 - half
      // the reel width on the right.
      offsets[0] = startX - centerHalf - this.slotSprites[0].getScreenX();
      GameBoard.setKey(1, 300, offsets, this.slotFrames[0]);
      GameBoard.setKey(2, 500, offsets, this.slotFrames[1]);
      offsets[0] = this.leftRect[0] + this.leftRect[2] + 6 - centerHalf - this.slotSprites[2].getScreenX();
      GameBoard.setKey(1, 300, offsets, this.slotFrames[2]);
      GameBoard.setKey(2, 500, offsets, this.slotFrames[3]);

      for(int i = 0; i < 4; ++i) {
         Resampler gauge = this.slotGauges[i];
         gauge.setAbsolute(true);
         gauge.setAbsolute(false);
         gauge.onMove(0, 0);
      }

      this.slotSprites[0].setVisible(true);
      this.slotSprites[2].setVisible(true);
      this.elapsed = 0;
      this.timer.paused = false;
      this.phase = 1;
   }

   @Override
   public final void onMove(int time, int delta) {
      if(this.phase != 0) {
         this.elapsed += delta;
         switch(this.phase) {
         case 1:
            // Thresholds count from the start of the round. The second pair appears at 200, the
            // first pair hides at 300 with sound 2, and the second pair hides at 500. Phase 4 then
            // stops the timer on the next tick, since elapsed is already past 500.
            if(this.elapsed >= 200) {
               this.slotSprites[1].setVisible(true);
               this.slotSprites[3].setVisible(true);
               this.phase = 2;
            }
            break;
         case 2:
            if(this.elapsed >= 300) {
               this.slotSprites[0].setVisible(false);
               this.slotSprites[2].setVisible(false);
               this.phase = 3;
               ((GameScreen2) GameBoard.context.world).playSound(2, true);
            }
            break;
         case 3:
            if(this.elapsed >= 500) {
               this.slotSprites[1].setVisible(false);
               this.slotSprites[3].setVisible(false);
               this.phase = 4;
            }
            break;
         case 4:
            if(this.elapsed >= 500) {
               this.timer.position = 0;
               this.timer.paused = true;
               this.phase = 0;
            }
         }
      }

   }

   @Override
   public final void draw(TiledRenderer renderer) {
      if(this.visible) {
         // The caps and centre reel are drawn width wide and height tall.
         short leftW = this.leftCap.width;
         short leftH = this.leftCap.height;
         short leftHalf = (short)(leftW >> 1);
         short centerW = this.centerReel.width;
         short centerH = this.centerReel.height;
         short centerHalf = (short)(centerW >> 1);
         short[] bounds = this.getBounds();
         short x0 = bounds[0];
         short y0 = bounds[1];
         short boxH = bounds[3];
         short x1 = (short)(bounds[2] + bounds[0] - 1);
         short slotLeft = this.leftRect[0];
         short slotRight = (short)(this.leftRect[2] + slotLeft);
         short midY = (short)((boxH - 1 >> 1) + y0);
         short lineStart = (short)(x0 + leftHalf);
         short lineEnd = (short)(x1 - leftHalf);
         short leftY = (short)((boxH - leftH >> 1) + y0);
         short centerY = (short)((boxH - centerH >> 1) + y0);
         short centerX = (short)(slotLeft - centerHalf - 6);
         // With no slot height, both reels and the left line are skipped, and a single line runs
         // between the caps.
         boolean hasSlot = this.leftRect[3] > 0;

         if(hasSlot) {
            renderer.drawClipped(this.centerReel, centerX, centerY, (short)0, (short)0, centerW, centerH, this.alpha);
            // The left line runs in colour 123, 150, 173 at the vertical middle, from the left
            // cap's right edge to 7 pixels before the slot.
            renderer.drawWithAlpha((short)(x0 + leftW), midY, (short)(slotLeft - 6 - 1 - (x0 + leftW)), (short)1, true, 123, 150, 173);
         }

         renderer.drawClipped(this.leftCap, x0, leftY, (short)0, (short)0, leftW, leftH, this.alpha);
         short rightX = this.rightRect[0];
         short secondX;
         // The second reel goes 6 pixels right of rightRect when it has a size, and otherwise 6
         // pixels right of the slot. lineStart then marks where the right line begins.
         if(this.rightRect[2] > 0 && this.rightRect[3] > 0) {
            lineStart = (short)((short)(rightX + this.rightRect[2]) + 6);
            secondX = (short)(lineStart - centerHalf);
         } else {
            if(hasSlot) {
               lineStart = (short)(slotRight + 6);
            }

            secondX = (short)(lineStart - centerHalf);
         }

         if(hasSlot) {
            renderer.drawClipped(this.centerReel, secondX, centerY, (short)0, (short)0, centerW, centerH, this.alpha);
         }

         // Without a slot, the line starts half a cap past the left cap's centre. For x 0, width
         // 317 and 20-wide caps, it covers x 21 to 295, and the right cap is drawn at 296.
         short gap = hasSlot ? (short)0 : leftHalf;
         renderer.drawWithAlpha((short)(lineStart + gap + 1), midY, (short)(lineEnd - leftHalf - (gap + lineStart + 1)), (short)1, true, 123, 150, 173);
         renderer.drawClipped(this.rightCap, (short)(x1 - leftW), leftY, (short)0, (short)0, leftW, leftH, this.alpha);
      }
   }

   public final void recycle() {
      // After this call, draw and startRound must not be called, because they read the fields
      // cleared here.
      this.setParent(null);
      this.timer.position = 0;
      this.timer.paused = true;
      GameBoard.context.world.clock.removeChild(this.timer);
      this.timer = null;

      for(int i = 0; i < 4; ++i) {
         this.slotSprites[i] = null;
         this.slotFrames[i] = null;
         this.slotGauges[i] = null;
      }

      GameBoard.context.world.clock.removeChild(this);
      this.rightCap = null;
      this.leftCap = null;
      this.centerReel = null;
   }
}
