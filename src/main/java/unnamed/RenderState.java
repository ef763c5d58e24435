package unnamed;

public final class RenderState {
    public Resampler primaryLayer;
    public FrameAnimator buffer;
    public int countOffset;
    public int countOffset2;
    public Resampler secondaryLayer;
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
            int offset = this.state != 11 && this.state != 12 && this.state != 9 && this.state != 0 && this.state != 5 ? 0 : 32767;
            if (this.primaryLayer != null && this.owner.containsChild(this.primaryLayer)) {
                this.primaryLayer.onMove(offset, 0);
                this.owner.removeChild(this.primaryLayer);
            }
            if (this.secondaryLayer != null && this.owner.containsChild(this.secondaryLayer)) {
                this.buffer.setFrame(0);
                this.owner.removeChild(this.secondaryLayer);
            }
        }
        this.countOffset2 = 0;
        this.countOffset = 0;
        this.minValue = 32767;
        this.frameLimit = 32767;
        this.owner = null;
        this.state = -1;
    }

    public final void setFrame(int frame) {
        this.buffer.setVisible(frame != -1);
        if (frame != -1) {
            FrameData frameData = (FrameData) ((GameScreen2) GameBoard.context.world).getSprite((byte) 14, true).getValue(frame + 7);
            FrameAnimator frameAnimator = this.buffer;
            frameAnimator.frames = frameData;
            frameAnimator.setFrame(frameAnimator.frameIndex);
            this.buffer.setFrame(0);
        }
    }

    public final void accumulate(int deltaX, int deltaY, int value) {
        if (this.state == -1) {
            this.countOffset2 += deltaX;
            this.countOffset += deltaY;
            if (value < this.minValue) {
                this.minValue = value;
            }
        }
    }

    public final void attach(ChildGroup childGroup) {
        this.owner = childGroup;
        switch (this.state) {
            case 0:
            case 6:
            case 10:
                ((RangeList) childGroup).addEntry(this.secondaryLayer, this.frameLimit, 32767);
                break;
            case 1:
            case 2:
                childGroup.addChild(this.secondaryLayer);
                break;
            case 3:
            case 5:
                ((RangeList) childGroup).addEntry(this.secondaryLayer, this.frameLimit, 32767);
                ((RangeList) childGroup).addEntry(this.primaryLayer, this.frameLimit, 32767);
                break;
            case 4:
            case 7:
            case 9:
                ((RangeList) childGroup).addEntry(this.primaryLayer, this.frameLimit, 32767);
                break;
            case 8:
                ((RangeList) childGroup).addEntry(this.primaryLayer, this.minValue, 32767);
                this.minValue = 32767;
                break;
            case 11:
            case 12:
                childGroup.addChild(this.primaryLayer);
                break;
            default:
                break;
        }
        this.countOffset2 = 0;
        this.countOffset = 0;
        this.frameLimit = 32767;
    }

    public final boolean setPalettes(int newState, short[] primaryParams, short[] secondaryParams) {
        if (newState <= this.state || !this.buffer.visible) {
            return false;
        }
        if (this.state != -1) {
            reset();
        }
        this.state = newState;
        if (primaryParams != null) {
            Resampler resampler = this.primaryLayer;
            resampler.streamData = primaryParams;
            resampler.setFlipped(true);
            resampler.setFlipped(false);
            resampler.onMove(0, 0);
        }
        if (secondaryParams != null) {
            Resampler resampler2 = this.secondaryLayer;
            resampler2.streamData = secondaryParams;
            resampler2.setFlipped(true);
            resampler2.setFlipped(false);
            resampler2.onMove(0, 0);
        }
        return true;
    }
}
