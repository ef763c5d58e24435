/*
 * Samples a keyframe track stored in streamData at a time position and passes the result to a
 * target through onAttribute. The position is wrapped into the track's loop length, and the key
 * row containing it is found. That row's values, plus the next row's for blended modes, are read
 * into a scratch array, and data[5] chooses the blend. On the first call the target fills values
 * (apply false). After that, values are pushed (apply true) whenever the first four differ from
 * the copy kept in values 8 to 11.
 */
package unnamed;

/**
 * Animated node that samples a keyframe track from packed stream data and
 * pushes the sampled values to its target when they change.
 */
public final class Resampler extends AnimatedNode {
    public short[] streamData;
    @Override
    public final void onMove(final int newPosition, final int delta) {
        if (this.target == null) {
            return;
        }
        final short[] data = this.streamData;
        final int[] values = this.values;
        final short channelCount = data[1];
        final int length = data[6] << data[4];
        int index = newPosition;
        final int[] scratch = GameBoard.scratchArray;
        if (length != 0) {
            // Java's % keeps the sign, so a negative position is shifted up: length 100 and
            // position -30 give 70. A length of 0 leaves the position unwrapped.
            index %= length;
            if (index < 0) {
                index += length;
            }
        }
        final int row = GameBoard.findKey(index, data);
        // The row's values land in scratch 0 to 3 and the next row's in 4 to 7, so at most four
        // channels fit.
        GameBoard.getKeyValues(row, scratch, 0, data);
        sample: {
            if (data[5] == 1) {
                GameBoard.getKeyValues(row + 1, scratch, 4, data);
                if (data[2] > 2) {
                    final int interp = GameBoard.keyFraction(index, row, row + 1, data);
                    for (int ch = 0; ch < channelCount; ++ch) {
                        // A 16.16 blend: with keys 100 and 200 and interp 32768, the value is 150.
                        values[ch] = (int)(scratch[ch] * (65536L - interp) + (long) scratch[ch + 4] * interp >> 16);
                    }
                    break sample;
                }
                final int from = GameBoard.clampKeyIndex(row, data);
                final int to = GameBoard.clampKeyIndex(row + 1, data);
                final int fromBase = data[from + 8] << data[4];
                final int toBase = data[to + 8] << data[4];
                int end;
                // When the next key index is lower, the span wraps past the loop end, so end and
                // index are lifted by length.
                if (from > to) {
                    end = toBase + length;
                    index = index < toBase ? index + length : index;
                }
                else {
                    end = toBase;
                }
                final int span = end - fromBase;
                if (span != 0) {
                    int half = span >> 1;
                    if (half < 0) {
                        half = -half;
                    }
                    for (int ch = 0; ch < channelCount; ++ch) {
                        final int mix = (end - index) * scratch[ch] + (index - fromBase) * scratch[ch + 4];
                        // An integer blend rounded half away from zero. With fromBase 0, end 10,
                        // index 4 and keys 0 and 100, mix is 400 and the result is (400 + 5) / 10
                        // = 40. This path writes scratch, which the copy loop below moves into
                        // values.
                        scratch[ch] = (mix + ((mix < 0) ? (-half) : half)) / span;
                    }
                }
            }
            else if (data[5] == 5) {
                GameBoard.getKeyValues(row + 1, scratch, 4, data);
                final int interp = GameBoard.keyFraction(index, row, row + 1, data);
                for (int ch = 0; ch < channelCount; ++ch) {
                    final long start = scratch[ch];
                    // The weight is interp squared. At interp 32768 it is 16384, a quarter of the
                    // way to the next key.
                    final long weight = (long) interp * interp >> 16;
                    values[ch] = (int)(start * (65536L - weight) + scratch[ch + 4] * weight >> 16);
                }
                break sample;
            }
            else if (data[5] == 6) {
                GameBoard.getKeyValues(row + 1, scratch, 4, data);
                final int interp = GameBoard.keyFraction(index, row, row + 1, data);
                for (int ch = 0; ch < channelCount; ++ch) {
                    final long start = scratch[ch];
                    // Here weight is the start key's share, 65536 minus interp squared.
                    final long weight = 65536L - ((long) interp * interp >> 16);
                    values[ch] = (int)(start * weight + (65536L - weight) * scratch[ch + 4] >> 16);
                }
                break sample;
            }
            // Other modes, and mode 1 with data[2] of 2 or less, end here and copy scratch
            // unchanged.
            for (int ch = 0; ch < channelCount; ++ch) {
                values[ch] = scratch[ch];
            }
        }
        if (this.target != null) {
            // The first call reads the target's current value into values once, before any change
            // is pushed.
            if (this.tick == 0) {
                this.target.onAttribute(this.attribute, false, this);
                this.tick = 1;
            }
            boolean changed;
            // phase 0 means nothing has been pushed yet, so the first sample is always sent.
            if (this.phase != 0) {
                changed = false;
                for (int i = 0; i < 4; ++i) {
                    if (this.values[i + 8] != this.values[i]) {
                        changed = true;
                        break;
                    }
                }
            }
            else {
                changed = true;
            }
            if (changed) {
                this.target.onAttribute(this.attribute, true, this);
                for (int i = 0; i < 4; ++i) {
                    this.values[i + 8] = this.values[i];
                }
                this.phase = 1;
            }
        }
    }
    @Override
    public final void restoreState(final ObjectDecoder objectDecoder) {
        super.restoreState(objectDecoder);
        this.streamData = (short[]) objectDecoder.readValue((byte) 89, false, false);
    }
}
