/*
 * Tracks one sprite's pending effect through an effect number in state (-1 when idle), two
 * resampler tracks for position and frame, and offsets and a minimum collected while idle.
 * startEffect loads key data into the tracks, attach adds them to a group according to the state,
 * and reset takes them back out and restores the idle defaults. The value 32767 marks an unset
 * minValue or frameLimit.
 */
package unnamed;

public final class RenderState {
    public Resampler positionTrack;
    public FrameAnimator gemSprite;
    public int offsetY;
    public int offsetX;
    public Resampler frameTrack;
    public ChildGroup owner;
    public int minValue = 32767;
    public int x;
    public int y;
    public int state;
    public int frameLimit;

    public RenderState(int x, int y) {
        this.x = x;
        this.y = y;
        this.state = -1;
        this.frameLimit = 32767;
    }

    public final void reset() {
        if (this.owner != null) {
            // States 0, 5, 9, 11 and 12 move the position track to 32767 before it is removed, and
            // every other state moves it to 0.
            int offset = this.state != 11 && this.state != 12 && this.state != 9 && this.state != 0 && this.state != 5 ? 0 : 32767;
            if (this.positionTrack != null && this.owner.containsChild(this.positionTrack)) {
                this.positionTrack.onMove(offset, 0);
                this.owner.removeChild(this.positionTrack);
            }
            if (this.frameTrack != null && this.owner.containsChild(this.frameTrack)) {
                // Removing the frame track also rewinds the sprite to frame 0.
                this.gemSprite.setFrame(0);
                this.owner.removeChild(this.frameTrack);
            }
        }
        this.offsetX = 0;
        this.offsetY = 0;
        this.minValue = 32767;
        this.frameLimit = 32767;
        this.owner = null;
        this.state = -1;
    }

    public final void setFrame(int frame) {
        // -1 hides the sprite. Any other value shows it and swaps in entry frame + 7 of sprite set
        // 14; for example, frame 2 reads entry 9.
        this.gemSprite.setVisible(frame != -1);
        if (frame != -1) {
            FrameData frameData = (FrameData) ((GameScreen2) GameBoard.context.world).getSprite((byte) 14, true).getValue(frame + 7);
            FrameAnimator frameAnimator = this.gemSprite;
            frameAnimator.frames = frameData;
            // Reapplies the current frame index to the new frame data before rewinding to frame 0.
            frameAnimator.setFrame(frameAnimator.frameIndex);
            this.gemSprite.setFrame(0);
        }
    }

    public final void accumulate(int deltaX, int deltaY, int value) {
        // Offsets and the minimum are collected only while no effect is active, and later calls
        // are ignored until reset.
        if (this.state == -1) {
            this.offsetX += deltaX;
            this.offsetY += deltaY;
            if (value < this.minValue) {
                this.minValue = value;
            }
        }
    }

    public final void attach(ChildGroup childGroup) {
        this.owner = childGroup;
        // Every case that calls addEntry needs the group to be a RangeList or the cast throws.
        // Most entries start at frameLimit, but state 8 starts at minValue and then clears it to
        // 32767.
        switch (this.state) {
            case 0:
            case 6:
            case 10:
                ((RangeList) childGroup).addEntry(this.frameTrack, this.frameLimit, 32767);
                break;
            case 1:
            case 2:
                childGroup.addChild(this.frameTrack);
                break;
            case 3:
            case 5:
                ((RangeList) childGroup).addEntry(this.frameTrack, this.frameLimit, 32767);
                ((RangeList) childGroup).addEntry(this.positionTrack, this.frameLimit, 32767);
                break;
            case 4:
            case 7:
            case 9:
                ((RangeList) childGroup).addEntry(this.positionTrack, this.frameLimit, 32767);
                break;
            case 8:
                ((RangeList) childGroup).addEntry(this.positionTrack, this.minValue, 32767);
                this.minValue = 32767;
                break;
            case 11:
            case 12:
                childGroup.addChild(this.positionTrack);
                break;
            default:
                break;
        }
        // The offsets and frame limit are cleared after attaching, while minValue is kept in every
        // state except 8.
        this.offsetX = 0;
        this.offsetY = 0;
        this.frameLimit = 32767;
    }

    public final boolean startEffect(int effect, short[] positionKeys, short[] frameKeys) {
        // Only a higher effect number on a visible sprite replaces the current one; for example,
        // state 3 accepts 5 but rejects 3 or 2. The previous effect is reset first.
        if (effect <= this.state || !this.gemSprite.visible) {
            return false;
        }
        if (this.state != -1) {
            reset();
        }
        this.state = effect;
        if (positionKeys != null) {
            Resampler resampler = this.positionTrack;
            resampler.streamData = positionKeys;
            resampler.setAbsolute(true);
            resampler.setAbsolute(false);
            resampler.onMove(0, 0);
        }
        if (frameKeys != null) {
            Resampler resampler2 = this.frameTrack;
            resampler2.streamData = frameKeys;
            resampler2.setAbsolute(true);
            resampler2.setAbsolute(false);
            resampler2.onMove(0, 0);
        }
        return true;
    }
}
