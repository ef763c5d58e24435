package unnamed;

/**
 * Plays board effects on up to 64 particle slots and 21 floating number labels. The group pauses
 * itself whenever nothing is running.
 */
public final class ParticleManager extends ChildGroup
{
    public SlotPanel renderer;
    public boolean shimmerRunning;
    public int cellSize;
    public int dropHeight;
    public int labelOriginY;
    public int labelOriginX;
    public int nextLabel;
    public int effectEnd;
    public Sprite hintMarker;
    public Resampler effectB;
    public AnimatedNode effectA;
    public AnimatedNode effectC;
    public Resampler effectD;
    public RangeList pool;
    public RangeList labelSet;
    public RangeList secondSet;
    public RangeList thirdSet;
    public RangeList primarySet;
    public ChildGroup emitterLayer;
    public Resampler gemSlots[];
    public FrameAnimator gemLayers[];
    public Resampler labelMotions[];
    public Page labelPages[];
    public short sourceFrames[];
    public short targetFrames[];
    public short offsetsX[];
    public short offsetsY[];
    public short gemFrames[][];
    public short fallTracks[][];
    public short dropTracks[][][];
    public short swapTracks[][];
    public short sequence[];
    public RenderState particles[];
    public int shimmerTimeLeft;
    public int labelTimer;
    public int hintTime;
    public int hintCell;
    public int selectedCell;
    public int currentEffect;

    /**
     * True while any effect, the shimmer or a floating label still needs frames.
     */
    private boolean hasActive()
    {
        return currentEffect != -1 || hintCell != -1 || shimmerRunning || nextLabel != 0;
    }

    public void showHint(int i)
    {
        // Nothing starts if the cell refuses the effect.
        if(particles[i].startEffect(1, null, sourceFrames))
        {
            particles[i].attach(emitterLayer);
            // The marker is offset by +8 in x and -8 in y from the top-left corner of the cell's gem.
            hintMarker.setPosition((short)(8 + particles[i].gemSprite.getScreenX()), (short)(-8 + particles[i].gemSprite.getScreenY()));
            effectB.setAbsolute(true);
            effectB.setAbsolute(false);
            hintMarker.setVisible(true);
            emitterLayer.paused = false;
            hintCell = i;
            paused = false;
        }
    }

    public void showPoints(int col, int row, int points)
    {
        // No labels are spawned while the level is busy or in the tutorial.
        if(((GameScreen2)GameBoard.context.world).currentLevel.busy || ((GameScreen2)GameBoard.context.world).currentLevel.isTutorial)
            return;
        // The 21 label slots are reused in turn. A reused slot is taken out of labelSet before it
        // is added again.
        if(nextLabel >= 21)
            nextLabel = 0;
        if(labelSet.containsChild(labelMotions[nextLabel]))
            labelSet.removeChild(labelMotions[nextLabel]);
        labelPages[nextLabel].setText(new CStringBuffer(points));
        // Cell (col, row) maps to col*cellSize + labelOriginX and row*cellSize + labelOriginY. With
        // cellSize 40 and labelOriginX 10, column 2 lands at x 90.
        labelPages[nextLabel].setPosition((short)(col * cellSize + labelOriginX), (short)(row * cellSize + labelOriginY));
        labelMotions[nextLabel].setAbsolute(true);
        labelMotions[nextLabel].setAbsolute(false);
        int l = labelSet.position;
        // The start position is clamped to 32767.
        if(l > 32767)
            l = 32767;
        labelSet.addEntry(labelMotions[nextLabel], l, 999);
        labelSet.paused = false;
        paused = false;
        labelPages[nextLabel].setVisible(true);
        nextLabel++;
        // Every spawn moves the clearing of all labels to 999 units later.
        labelTimer = 999;
    }

    public void placeParticle(int cell, int order, int gap, int columnDelay, boolean animate)
    {
        // With animate set, start = 231 + columnDelay*67 and end = gap*150 + 200 + (order+1)*68 +
        // start + 60; gap 1, order 0, columnDelay 0 gives 231 and 709. Otherwise start = order*68 +
        // columnDelay*67 and end = gap*150 + start. gap runs from 1 to 8, since gap-1 indexes the
        // tables.
        int end = gap * 150;
        short track[];
        int start;
        if(animate)
        {
            start = 231 + columnDelay * 67;
            end += 200 + (order + 1) * 68 + start + 60;
            track = dropTracks[gap - 1][order];
        } else
        {
            start = order * 68 + columnDelay * 67;
            end += start;
            track = fallTracks[gap - 1];
        }
        particles[cell].startEffect(9, track, null);
        // frameLimit keeps the smallest start and effectEnd keeps the largest end seen.
        if(start < particles[cell].frameLimit)
            particles[cell].frameLimit = start;
        if(end > effectEnd)
            effectEnd = end;
        particles[cell].attach(pool);
    }

    public void updateParticles()
    {
        for(int i = 0; i < 64; i++)
        {
            int dy = particles[i].offsetY;
            int dx = particles[i].offsetX;
            // Particles with no offset keep their frames.
            if(dy != 0 || dx != 0)
            {
                // pick one of eight direction frames from the offset
                int direction = -1;
                // Mostly horizontal offsets give 1 (left) or 6 (right). Exact diagonals give 0 or
                // 2 on the left and 5 or 7 on the right, by the sign of dy. Everything else,
                // including dx = 0, gives 3 for negative dy and 4 otherwise. So (-3, 3) gives 2 and
                // (2, -5) gives 3.
                if(dx < 0)
                {
                    if(-dx > (dy >= 0 ? dy : -dy))
                        direction = 1;
                    else
                    if(-dx == (dy >= 0 ? dy : -dy))
                    {
                        if(dy < 0)
                            direction = 0;
                        else
                            direction = 2;
                    }
                } else
                if(dx > 0)
                {
                    if(dx > (dy >= 0 ? dy : -dy))
                        direction = 6;
                    else
                    if(dx == (dy >= 0 ? dy : -dy))
                    {
                        if(dy < 0)
                            direction = 5;
                        else
                            direction = 7;
                    }
                }
                if(direction == -1)
                {
                    if(dy < 0)
                        direction = 3;
                    else
                        direction = 4;
                }
                if(particles[i].startEffect(8, gemFrames[direction], null))
                    particles[i].attach(thirdSet);
            }
        }

        thirdSet.paused = false;
    }

    public void stopEffect(int i)
    {
        // Codes 0, 1 and 2 stop only the shimmer, the hint and the selection. Other codes reset
        // every particle in that state.
        if(i == 2)
            stopSelection();
        else
        if(i == 1)
        {
            stopHint();
        } else
        {
            if(i == 9 || i == 10)
            {
                // Codes 9 and 10 rewind the pool, second and third sets. The loop below also drops
                // every gem slot and every state-8 particle.
                pool.position = 0;
                pool.paused = true;
                secondSet.position = 0;
                secondSet.paused = true;
                thirdSet.position = 0;
                thirdSet.paused = true;
            } else
            if(i == 0)
            {
                stopShimmer();
                return;
            }
			// These codes also release the renderer and its two effects.
			if(i == 7 || i == 4 || i == 5 || i == 3) {
				primarySet.position = 0;
				primarySet.paused = true;
				if(renderer != null) {
					primarySet.removeChild(effectC);
					primarySet.removeChild(effectA);
					renderer.recycle();
					renderer = null;
					effectC = null;
					effectA = null;
				}
			}
            position = 0;
            paused = true;
            for(int j = 0; j < 64; j++)
            {
                if(particles[j].state == i)
                    particles[j].reset();
                if(i == 9 || i == 10)
                {
                    secondSet.removeChild(gemSlots[j]);
                    gemLayers[j].setVisible(false);
                    if(particles[j].state == 8)
                        particles[j].reset();
                }
            }

            currentEffect = -1;
            effectEnd = 0;
            // The group resumes if another effect still runs.
            if(hasActive())
                paused = false;
        }
    }

    @Override
    public void onMove(int position, int delta)
    {
        super.onMove(position, delta);
        // delta is elapsed time. A hint ends after 3132 in total, the shimmer counts
        // shimmerTimeLeft down, and labels clear once labelTimer runs out.
        if(hintCell != -1)
        {
            hintTime += delta;
            if(hintTime >= 3132)
                stopHint();
        }
        if(shimmerRunning)
        {
            shimmerTimeLeft -= delta;
            if(shimmerTimeLeft <= 0)
                stopShimmer();
        }
        if(nextLabel > 0)
        {
            labelTimer -= delta;
            if(labelTimer <= 0)
                stopAll();
        }
    }

    public void stopShimmer()
    {
        if(shimmerRunning)
        {
            shimmerRunning = false;
            primarySet.position = 0;
            primarySet.paused = true;
            if(!hasActive())
            {
                position = 0;
                paused = true;
            }
        }
    }

    public void setSpeed(int factor)
    {
        // A positive factor gives rate factor in 16.16 fixed point (2 gives 0x20000). A negative
        // factor gives 1/-factor (-4 gives 0x4000). factor must not be 0, because the division
        // would throw ArithmeticException.
        if(factor > 0)
            setRate(factor << 16);
        else
            setRate(0x10000 / -factor);
    }

    public void stopHint()
    {
        if(hintCell != -1)
        {
            hintTime = 0;
            hintMarker.setVisible(false);
            particles[hintCell].reset();
            hintCell = -1;
            emitterLayer.position = 0;
            emitterLayer.paused = true;
            if(!hasActive())
            {
                position = 0;
                paused = true;
            }
        }
    }

    public void stopSlot(int i)
    {
        // One cell can be both the hint and the selection, so both are stopped before the cell is
        // reset.
        if(hintCell == i)
            stopHint();
        if(selectedCell == i)
            stopSelection();
        particles[i].reset();
    }

    public void stopAll()
    {
        nextLabel = 0;
        for(int i = 0; i < 21; i++)
            if(labelSet.containsChild(labelMotions[i]))
            {
                labelSet.removeChild(labelMotions[i]);
                labelPages[i].setVisible(false);
            }

        labelSet.position = 0;
        labelSet.paused = true;
        if(!hasActive())
        {
            position = 0;
            paused = true;
        }
    }

    public void stopSelection()
    {
        if(selectedCell != -1)
        {
            particles[selectedCell].reset();
            selectedCell = -1;
            currentEffect = -1;
            position = 0;
            paused = true;
            // The group is paused first and resumed only if another effect still runs.
            if(hasActive())
                paused = false;
        }
    }

    public void reset()
    {
        // Effects are stopped through their own methods before everything is rewound and all 64
        // particles are reset.
        stopHint();
        stopSelection();
        stopShimmer();
        pool.position = 0;
        pool.paused = true;
        secondSet.position = 0;
        secondSet.paused = true;
        thirdSet.position = 0;
        thirdSet.paused = true;
        primarySet.position = 0;
        primarySet.paused = true;
        if(renderer != null)
        {
            primarySet.removeChild(effectC);
            primarySet.removeChild(effectA);
            renderer.recycle();
            renderer = null;
            effectC = null;
            effectA = null;
        }
        for(int i = 0; i < 64; i++)
            particles[i].reset();

        currentEffect = -1;
        effectEnd = 0;
        position = 0;
        paused = true;
    }

    public ParticleManager()
    {
        gemSlots = new Resampler[64];
        gemLayers = new FrameAnimator[64];
        labelMotions = new Resampler[21];
        labelPages = new Page[21];
        gemFrames = new short[8][];
        dropTracks = new short[8][8][];
        fallTracks = new short[8][];
        swapTracks = new short[8][];
        particles = new RenderState[64];
        shimmerRunning = false;
        shimmerTimeLeft = 0;
        labelTimer = 0;
        hintTime = 0;
        // A value of -1 means no effect, index or cell size is set.
        labelOriginY = -1;
        labelOriginX = -1;
        hintCell = -1;
        selectedCell = -1;
        cellSize = -1;
        dropHeight = -1;
        currentEffect = -1;
        nextLabel = 0;
        effectEnd = 0;
    }
}
