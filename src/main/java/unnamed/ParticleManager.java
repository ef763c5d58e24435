package unnamed;

/**
 * Plays board effects on up to 64 particle slots and 21 floating number labels. The group pauses
 * itself whenever nothing is running.
 */
public final class ParticleManager extends ChildGroup
{
    public SlotPanel renderer;
    public boolean timerRunning;
    public int cellSize;
    public int lastIndex;
    public int lastA;
    public int lastB;
    public int activeCount;
    public int extentX;
    public Sprite sprites;
    public Resampler effectB;
    public AnimatedNode effectA;
    public AnimatedNode effectC;
    public Resampler effectD;
    public RangeList pool;
    public RangeList activeSet;
    public RangeList secondSet;
    public RangeList thirdSet;
    public RangeList primarySet;
    public ChildGroup emitterLayer;
    public Resampler gemSlots[];
    public FrameAnimator gemLayers[];
    public Resampler frameSlots[];
    public Page frameSprites[];
    public short sourceFrames[];
    public short targetFrames[];
    public short offsetsX[];
    public short offsetsY[];
    public short gemFrames[][];
    public short nullFrames[][];
    public short frameCube[][][];
    public short idleFrames[][];
    public short sequence[];
    public RenderState particles[];
    public int lifeTimer;
    public int spawnTimer;
    public int idleTimer;
    public int activeIndex;
    public int secondaryIndex;
    public int pendingIndex;

    /**
     * True while any effect, the timer or a floating label still needs frames.
     */
    private boolean hasActive()
    {
        return pendingIndex != -1 || activeIndex != -1 || timerRunning || activeCount != 0;
    }

    public void showHint(int i)
    {
        // Nothing starts if the cell refuses the effect.
        if(particles[i].startEffect(1, null, sourceFrames))
        {
            particles[i].attach(emitterLayer);
            // The sprite is offset by +8 in x and -8 in y from the particle's bottom-right corner.
            sprites.setPosition((short)(8 + particles[i].gemSprite.getScreenX()), (short)(-8 + particles[i].gemSprite.getScreenY()));
            effectB.setAbsolute(true);
            effectB.setAbsolute(false);
            sprites.setVisible(true);
            emitterLayer.paused = false;
            activeIndex = i;
            paused = false;
        }
    }

    public void spawnAt(int i, int j, int k)
    {
        // No labels are spawned while the level is busy or special.
        if(((GameScreen2)GameBoard.context.world).currentLevel.busy || ((GameScreen2)GameBoard.context.world).currentLevel.isTutorial)
            return;
        // The 21 label slots are reused in turn. A reused slot is taken out of activeSet before it
        // is added again.
        if(activeCount >= 21)
            activeCount = 0;
        if(activeSet.containsChild(frameSlots[activeCount]))
            activeSet.removeChild(frameSlots[activeCount]);
        frameSprites[activeCount].setText(new CStringBuffer(k));
        // Cell (i, j) maps to i*cellSize + lastB and j*cellSize + lastA. With cellSize 40 and
        // lastB 10, column 2 lands at x 90.
        frameSprites[activeCount].setPosition((short)(i * cellSize + lastB), (short)(j * cellSize + lastA));
        frameSlots[activeCount].setAbsolute(true);
        frameSlots[activeCount].setAbsolute(false);
        int l = activeSet.position;
        // The start position is clamped to 32767.
        if(l > 32767)
            l = 32767;
        activeSet.addEntry(frameSlots[activeCount], l, 999);
        activeSet.paused = false;
        paused = false;
        frameSprites[activeCount].setVisible(true);
        activeCount++;
        // Every spawn moves the clearing of all labels to 999 units later.
        spawnTimer = 999;
    }

    public void placeParticle(int i, int j, int k, int l, boolean flag)
    {
        // With flag set, j1 = 231 + l*67 and i1 = k*150 + 200 + (j+1)*68 + j1 + 60; k 1, j 0, l 0
        // gives 231 and 709. Otherwise j1 = j*68 + l*67 and i1 = k*150 + j1. k runs from 1 to 8,
        // since k-1 indexes the tables.
        int i1 = k * 150;
        short word0[];
        int j1;
        if(flag)
        {
            j1 = 231 + l * 67;
            i1 += 200 + (j + 1) * 68 + j1 + 60;
            word0 = frameCube[k - 1][j];
        } else
        {
            j1 = 0 + j * 68 + l * 67;
            i1 += j1;
            word0 = nullFrames[k - 1];
        }
        particles[i].startEffect(9, word0, null);
        // frameLimit keeps the smallest start and extentX keeps the largest end seen.
        if(j1 < particles[i].frameLimit)
            particles[i].frameLimit = j1;
        if(i1 > extentX)
            extentX = i1;
        particles[i].attach(pool);
    }

    public void updateParticles()
    {
        for(int i = 0; i < 64; i++)
        {
            int j = particles[i].offsetY;
            int k = particles[i].offsetX;
            // Particles with no offset keep their frames.
            if(j != 0 || k != 0)
            {
                // pick one of eight direction frames from the offset
                int l = -1;
                // Mostly horizontal offsets give 1 (left) or 6 (right). Exact diagonals give 0 or
                // 2 on the left and 5 or 7 on the right, by the sign of j. Everything else,
                // including k = 0, gives 3 for negative j and 4 otherwise. So (-3, 3) gives 2 and
                // (2, -5) gives 3.
                if(k < 0)
                {
                    if((k >= 0 ? k : -k) > (j >= 0 ? j : -j))
                        l = 1;
                    else
                    if((k >= 0 ? k : -k) == (j >= 0 ? j : -j))
                    {
                        if(j < 0)
                            l = 0;
                        else
                            l = 2;
                    } else
                    {
                        l = -1;
                    }
                } else
                if(k > 0)
                {
                    if((k >= 0 ? k : -k) > (j >= 0 ? j : -j))
                        l = 6;
                    else
                    if((k >= 0 ? k : -k) == (j >= 0 ? j : -j))
                    {
                        if(j < 0)
                            l = 5;
                        else
                            l = 7;
                    } else
                    {
                        l = -1;
                    }
                }
                if(l == -1)
                {
                    if(j < 0)
                        l = 3;
                    else
                        l = 4;
                }
                if(particles[i].startEffect(8, gemFrames[l], null))
                    particles[i].attach(thirdSet);
            }
        }

        thirdSet.paused = false;
    }

    public void stopEffect(int i)
    {
        // Codes 0, 1 and 2 stop only the timer, the active effect and the secondary effect. Other
        // codes reset every particle in that state.
        if(i == 2)
            stopSecondary();
        else
        if(i == 1)
        {
            stopActive();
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
                stopTimer();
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

            pendingIndex = -1;
            extentX = 0;
            // The group resumes if another effect still runs.
            if(hasActive())
                paused = false;
        }
    }

    @Override
    public void onMove(int position, int delta)
    {
        super.onMove(position, delta);
        // delta is elapsed time. An active effect ends after 3132 in total, the timer counts lifeTimer
        // down, and labels clear once spawnTimer runs out.
        if(activeIndex != -1)
        {
            idleTimer += delta;
            if(idleTimer >= 3132)
                stopActive();
        }
        if(timerRunning)
        {
            lifeTimer -= delta;
            if(lifeTimer <= 0)
                stopTimer();
        }
        if(activeCount > 0)
        {
            spawnTimer -= delta;
            if(spawnTimer <= 0)
                stopAll();
        }
    }

    public void stopTimer()
    {
        if(timerRunning)
        {
            timerRunning = false;
            primarySet.position = 0;
            primarySet.paused = true;
            if(!hasActive())
            {
                position = 0;
                paused = true;
            }
        }
    }

    public void setAlpha(int i)
    {
        // A positive i gives rate i in 16.16 fixed point (2 gives 0x20000). A negative i gives
        // 1/-i (-4 gives 0x4000). i must not be 0, because the division would throw
        // ArithmeticException.
        if(i > 0)
            setRate(i << 16);
        else
            setRate(0x10000 / -i);
    }

    public void stopActive()
    {
        if(activeIndex != -1)
        {
            idleTimer = 0;
            sprites.setVisible(false);
            particles[activeIndex].reset();
            activeIndex = -1;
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
        // One slot can be both the active and the secondary effect, so both are stopped before the
        // particle is reset.
        if(activeIndex == i)
            stopActive();
        if(secondaryIndex == i)
            stopSecondary();
        particles[i].reset();
    }

    public void stopAll()
    {
        activeCount = 0;
        for(int i = 0; i < 21; i++)
            if(activeSet.containsChild(frameSlots[i]))
            {
                activeSet.removeChild(frameSlots[i]);
                frameSprites[i].setVisible(false);
            }

        activeSet.position = 0;
        activeSet.paused = true;
        if(!hasActive())
        {
            position = 0;
            paused = true;
        }
    }

    public void stopSecondary()
    {
        if(secondaryIndex != -1)
        {
            particles[secondaryIndex].reset();
            secondaryIndex = -1;
            pendingIndex = -1;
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
        stopActive();
        stopSecondary();
        stopTimer();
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

        pendingIndex = -1;
        extentX = 0;
        position = 0;
        paused = true;
    }

    public ParticleManager()
    {
        gemSlots = new Resampler[64];
        gemLayers = new FrameAnimator[64];
        frameSlots = new Resampler[21];
        frameSprites = new Page[21];
        gemFrames = new short[8][];
        frameCube = new short[8][8][];
        nullFrames = new short[8][];
        idleFrames = new short[8][];
        particles = new RenderState[64];
        timerRunning = false;
        lifeTimer = 0;
        spawnTimer = 0;
        idleTimer = 0;
        // A value of -1 means no effect, index or cell size is set.
        lastA = -1;
        lastB = -1;
        activeIndex = -1;
        secondaryIndex = -1;
        cellSize = -1;
        lastIndex = -1;
        pendingIndex = -1;
        activeCount = 0;
        extentX = 0;
    }
}
