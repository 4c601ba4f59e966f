/**
 * Models one enemy, and also each enemy shot, because fire() spawns a type 10 Enemy and adds it to
 * level.enemies. The constructor turns a tile column and row into pixel coordinates. setUp() must
 * then be called to build the sprite, work out the patrol limits for walking types and add the
 * sprite to the effect layer. After that, update() runs once per frame: it advances the tick
 * counter, runs either the bubble timer or the behaviour chosen by type, and returns false when
 * the caller should drop the enemy. catchInBubble(), hit() and reset() change this state from
 * outside, and updateVisibility() keeps the enemy active only while it is near the screen.
 */
public class Enemy {

    // values of facing
    static final int FACING_LEFT = 0;
    /**
     * Facing values also serve as sprite sequence offsets: sequence facing is the plain pose,
     * facing + 2 the crouched pose, and so on for the other offsets used below.
     */
    static final int FACING_RIGHT = 1;

    /**
     * Indexes level.enemySprites, speeds and shotSequence, so it must stay within 0 to 11; type 10
     * marks a shot created by fire().
     */
    public int type;            // enemy type
    public int posX;            // enemy position on the map (in pixels)
    public int posY;
    public int homeCol;         // starting column on map (patrols around this point)
    public int row;
    /**
     * -1 means no target; otherwise update() moves posY one pixel per tick toward it.
     * catchInBubble() stores the pre-capture height here so that a released enemy glides back to
     * it.
     */
    public int targetY = -1;
    public int facing = FACING_LEFT;
    BubbleBoostCanvas level;
    public boolean active = false;      // is the enemy currently active?
    public boolean landed = true;       // is the enemy on the ground?
    /**
     * Set by a type 10 shot in sequence 1 once it is near the player; from then on it keeps its
     * current velocity instead of re-aiming.
     */
    public boolean stuck = false;
    public boolean pendingRemoval = false;
    /**
     * Set while the player is outside this enemy's height band; when the player comes back, a type
     * 0 enemy gets a 24-tick delay before it can shoot.
     */
    public boolean playerWasAway;

    int leftLimit;          // furthest point the enemy is allowed to walk to the left
    int rightLimit;         // furthest point the enemy is allowed to walk to the right
    int fallSpeed;          // current falling speed
    int homeX;             // starting position on the level
    int homeY;
    public AnimatedSprite sprite;
    public AnimatedSprite bubbleSprite;
    int velocityX;
    int velocityY;
    public Spring bubble;
    /**
     * Incremented once per update(); setCrouch() resets it to 0 for type 11, which times its shot
     * from that point.
     */
    long tick;
    /**
     * Tick at which the enemy was caught; the bubble holds it for 120 ticks after this.
     */
    long startTick;
    /**
     * Tick at which a type 1 enemy began pausing, or -1 when it is not pausing.
     */
    long idleStart = -1;
    public int health = 15;        // max. hit points of this enemy
    /**
     * Counted down once per update() by shooting types; fire() sets it to 25, or 50 for type 9.
     */
    int cooldown = 0;       // delay until next shot can be fired
    /**
     * Pixels moved per tick by each type; walk() doubles the value while boosted or crouched.
     */
    int[] speeds = { 1, 2, 4, 2, 2, 0, 1, 0, 0, 1, 0, 1 };      // velocity of this enemy type
    /**
     * Sprite sequence given to the type 10 shot, selected by the type of the enemy that fires it.
     */
    int[] shotSequence = { 0, 0, 2, 0, 0, 0, 1, 0, 3, 4, 0, 4 };
    public boolean caught;       // is the enemy caught in a bubble?
    public boolean boosted;          // set once released from the bubble; doubles the walking speed
    public boolean crouched;
    /**
     * Screen-space centre of the sprite, recomputed by updateVisibility() to decide whether the
     * enemy is near the screen.
     */
    int centerX;
    int centerY;

    /**
     * posY starts at the top pixel of the row below the given row. For example, with 16-pixel
     * tiles, row 2 gives posY 48. Any exception is swallowed, which leaves the fields at their
     * defaults.
     */
    public Enemy(BubbleBoostCanvas level, int type, int col, int row) {
        try {
            this.level = level;
            this.type = type;
            this.homeCol = col;
            this.row = row;
            this.homeX = this.posX = col * level.tileWidth;
            this.homeY = this.posY = (row + 1) * level.tileHeight;
        } catch (Exception e) {
        }
    }

    /**
     * Must run after the constructor and before update(). The sprite starts hidden and inactive,
     * and updateVisibility() shows it later.
     */
    public void setUp ()
    {
        int col = homeCol;

        try {
            sprite = new AnimatedSprite(level.enemySprites[type]);
        } catch (Exception e) {
        }
        // Only types 0, 1, 4 and 11 patrol between limits, so only these scan the map.
        if (type < 5 && type != 3 && type != 2 || type == 11) {
            active = false;
            boolean searching = true;

            // Moves left from homeCol until it reaches a column that stops the walk: no solid tile
            // under the row, the empty tile under the row, or a wall tile in any of the three rows
            // from row - 2 to row. The loop runs until such a column is found.
            while(searching) {
                for(int i = 0; i < 3; ++i) {
                    if (level.tileData[col + (row + 1) * level.levelCols] < level.solidMin || level.tileData[col + (row + 1) * level.levelCols] > level.solidMax || level.tileData[col + Math.max(0, row - 2 + i) * level.levelCols] > level.solidMin && level.tileData[col + Math.max(0, row - 2 + i) * level.levelCols] < level.solidMax || level.tileData[col + (row + 1) * level.levelCols] == level.emptyTile) {
                        searching = false;
                        break;
                    }
                }

                if (searching) {
                    --col;
                }
            }

            // The limit is the first free column after the blocking one, plus half a frame, so the
            // sprite never overlaps it. For example, with a blocking column of 3, 16-pixel tiles
            // and a 16-pixel frame, the limit is 64 + 8 = 72.
            leftLimit = (col + 1) * level.tileWidth + sprite.getFrameWidth() / 2;
            col = homeCol;

            searching = true;
            // Same scan as above, this time moving right.
            while(searching) {
                for(int i = 0; i < 3; ++i) {
                    if (level.tileData[col + (row + 1) * level.levelCols] < level.solidMin || level.tileData[col + (row + 1) * level.levelCols] > level.solidMax || level.tileData[col + Math.max(0, row - 2 + i) * level.levelCols] > level.solidMin && level.tileData[col + Math.max(0, row - 2 + i) * level.levelCols] < level.solidMax || level.tileData[col + (row + 1) * level.levelCols] == level.emptyTile) {
                        searching = false;
                        break;
                    }
                }

                if (searching) {
                    ++col;
                }
            }

            // The limit is the last pixel before the blocking column, minus half a frame. For
            // example, a blocking column of 10 gives 160 - 1 - 8 = 151.
            rightLimit = col * level.tileWidth - 1 - sprite.getFrameWidth() / 2;
            // Starts facing the player's x position.
            if (level.posX < posX) {
                facing = FACING_LEFT;
            } else {
                facing = FACING_RIGHT;
            }
        }

        sprite.setVisible(false);
        sprite.setSequence(0);
        sprite.setPosition(posX, posY);
        // The collision box covers the whole frame.
        sprite.defineCollisionRectangle(0, 0, sprite.getFrameWidth(), sprite.getFrameHeight());
        level.addToLayer(level.effectLayer, sprite);
        active = false;
    }

    /**
     * Moves one step along the patrol line and turns around once a limit has been passed. posX can
     * therefore overshoot a limit by up to one step before the enemy turns.
     */
    private void walk() {
        // Type 11 stays in place while it is playing a sequence above 3.
        if (type == 11 && sprite.getSequence() > 3) {
            return;
        }
        // Type 10 moves only on odd ticks, which halves its speed.
        if (type == 10 && tick%2 == 0)
            return;

        if (facing == FACING_LEFT) {
            posX -= speeds[type] * (boosted || crouched ? 2 : 1);
            if (posX < leftLimit) {
                faceRight();
            }
        }
        else {
            posX += speeds[type] * (boosted || crouched ? 2 : 1);
            if (posX > rightLimit) {
                faceLeft();
            }
        }
    }

    private void faceRight() {
        facing = FACING_RIGHT;
        // Type 11 keeps its crouched pose when it turns.
        sprite.setSequence(facing + (type == 11  && crouched ? 2 : 0));
    }

    private void faceLeft() {
        facing = FACING_LEFT;
        sprite.setSequence(facing + (type == 11  && crouched ? 2 : 0));
    }

    /**
     * Puts the enemy back at its home position, facing left. The boosted flag is not cleared here.
     */
    public void reset() {
        caught = false;
        posX = homeX;
        posY = homeY;
        sprite.setPosition(posX, posY);
        faceLeft();
    }

    /**
     * With attach set, the enemy is pinned to the spring's position and the bubble timer starts.
     * Without it, the enemy is released and the stored bubble spring is queued for removal.
     * Release is called from update() with null arguments, so that path uses only the stored
     * bubble field.
     */
    public void catchInBubble (boolean attach, Spring spring, AnimatedSprite shot) {
        if (attach) {
            targetY = posY;
            sprite.setPosition(posX = spring.x, posY = spring.y);
            bubbleSprite = shot;
            bubble = spring;
            spring.active = true;
            spring.velocity = 0;
            startTick = tick;
        } else {
            sprite.setSequence(0);
            facing = FACING_LEFT;
            level.pendingShotRemovals.addElement(bubble);
        }

        // A released enemy walks at double speed from then on, because walk() and the gravity
        // walkers check this flag.
        boosted = !attach;
        caught = attach;
    }

    /**
     * Returning false asks the caller to drop this enemy. That happens when a death or impact
     * sequence ends, when a shot leaves the screen, or when any exception occurs.
     */
    public boolean update (long time) {
        try {
            ++tick;
            if (caught) {
                // A caught enemy other than type 0 shakes in place by random(3) - 1 on each axis.
                // Its bubble stays shown for the first 84 ticks, then blinks three ticks on and
                // three off until tick 120, when the enemy is released.
                if (type != 0) {
                    if (tick - startTick < 120L) {
                        sprite.setPosition(posX - 1 + GameMidlet.random(3), posY - 1 + GameMidlet.random(3));
                        bubbleSprite.setVisible(tick - startTick <= 84L || tick % 6L >= 3L);
                        bubbleSprite.setPosition(sprite.getX(), sprite.getY());
                    } else {
                        catchInBubble(false, null, null);
                    }
                } else {
                    // A caught type 0 enemy keeps animating where it is, and is dropped once a
                    // sequence numbered 2 or higher has played to its end.
                    sprite.setPosition(posX, posY);
                    sprite.update(time);
                    if (type == 0 && sprite.getSequence() >= 2 && sprite.isSequenceEnd()) {
                        return false;
                    }
                }
                // The early return skips all movement, so the shake position set above is not
                // overwritten.
                updateVisibility();
                return true;
            }

            // For example, with posY 96 and targetY 100, the enemy reaches the target after four
            // ticks and the target is then cleared.
            if (targetY != -1) {
                if (posY != targetY) {
                    posY += posY < targetY ? 1 : -1;
                } else {
                    targetY = -1;
                }
            }

            if (active) {
                sprite.update(time);
                // Type 9 returns to its idle pose once its firing sequence (2 + facing) has ended;
                // while idle, it turns by sequence to face the player's x position.
                if (type == 9) {
                    if (sprite.getSequence() == 2 + facing && sprite.isSequenceEnd()) {
                        sprite.setSequence(facing);
                    } else if (sprite.getSequence() == 0 && sprite.getX() < level.posX) {
                        facing = FACING_RIGHT;
                        sprite.setSequence(1);
                    } else if (sprite.getSequence() == 1 && sprite.getX() > level.posX) {
                        facing = FACING_LEFT;
                        sprite.setSequence(0);
                    }
                }
                if (type == 11) {
                    // When health reaches 0, type 11 switches to sequence 6 + facing and returns
                    // true until that sequence ends, then returns false.
                    if (health == 0 && sprite.getSequence() != 6 + facing) {
                        sprite.setSequence(6 + facing);
                        return true;
                    }

                    if (sprite.getSequence() == 6 + facing) {
                        if (sprite.isSequenceEnd()) {
                            return false;
                        }
                        return true;
                    }

                    // When the sequence 4 + facing ends, type 11 stands up and turns toward the
                    // player.
                    if (sprite.getSequence() == 4 + facing && sprite.isSequenceEnd()) {
                        setCrouch(false);
                        if (level.posX < posX) {
                            faceLeft();
                        } else {
                            faceRight();
                        }
                    }
                    if (sprite.getSequence() >= 2 && sprite.getSequence() <= 3) {
                        // Because setCrouch() resets the tick to 0 for type 11, this starts the
                        // firing sequence 12 updates after it crouches.
                        if (tick == 12L) {
                            sprite.setSequence(8 + facing);
                        }
                    } else if (sprite.getSequence() >= 8 && sprite.getSequence() <= 9 && sprite.isSequenceEnd()) {
                        fire();
                        setCrouch(false);
                        if (level.posX > posX) {
                            faceLeft();
                        } else {
                            faceRight();
                        }
                    }
                }

                if (type == 1 || type == 0 || type == 11) {
                    // The player is in the band if level.posY lies within one sprite height above
                    // posY (half a height for type 11) and is at most one pixel below posY.
                    if (posY - sprite.getHeight() / (type == 11 ? 2 : 1) < level.posY && posY >= level.posY - 1) {
                        if (playerWasAway) {
                            if (type == 0) {
                                cooldown = 24;
                            }
                            playerWasAway = false;
                        }

                        // Type 1 turns toward the smoothed player x, and the other types toward
                        // the raw x. Neither turns at a patrol limit, so the enemy is never turned
                        // past the edge.
                        if (type == 1) {
                            if (level.smoothX > posX) {
                                if (facing != FACING_RIGHT && posX < rightLimit) {
                                    faceRight();
                                }
                            } else if (facing != FACING_LEFT && posX > leftLimit) {
                                faceLeft();
                            }
                        } else if (type != 11) {
                            if (level.posX > posX) {
                                if (facing != FACING_RIGHT && posX < rightLimit) {
                                    faceRight();
                                }
                            } else if (facing != FACING_LEFT && posX > leftLimit) {
                                faceLeft();
                            }
                        } else {
                            // When the player is within half a sprite width minus 2 while type 11
                            // is crouched, it starts sequence 4 or 5, depending on the player's
                            // side.
                            if (Math.abs(level.posX - posX) < sprite.getWidth() / 2 - 2 && crouched && sprite.getSequence() < 4) {
                                sprite.setSequence(4 + (level.posX > posX ? 1 : 0));
                            }

                            if (facing == FACING_LEFT && level.posX < posX || facing == FACING_RIGHT && level.posX > posX) {
                                setCrouch(true);
                            }
                        }
                    } else {
                        // Once the player leaves the band, the enemy stands up, and the next
                        // return can reset the shot delay.
                        playerWasAway = true;
                        setCrouch(false);
                    }
                }

                // Types 5 and 6 hop during the first 33 ticks of each 64-tick cycle and stay still
                // for the rest. Type 6 also drifts sideways while in the air. The facing flips at
                // phase 32.
                if (type >= 5 && type <= 6 && tick % 64L < 33L) {
                    int phase = (int)(tick % 64L);
                    if (type == 6) {
                        if (facing == FACING_LEFT) {
                            posX -= speeds[type];
                        } else {
                            posX += speeds[type];
                        }
                    }

                    if (phase == 0) {
                        sprite.setSequence(1);
                    } else if (phase == 32) {
                        sprite.setSequence(0);
                        if (facing == FACING_LEFT) {
                            facing = FACING_RIGHT;
                        } else {
                            facing = FACING_LEFT;
                        }
                    }
                    // The height is scaled so that a table entry of 127 lifts the enemy 40 pixels
                    // above homeY; phase * 4 chooses the entry.
                    posY = homeY - level.sineTable[phase * 4] * 40 / 127;
                }

                if (type == 0 || type == 2 || type == 6 || type == 8 || type == 9) {
                    if (cooldown == 0) {
                        // Fires when the player is within six tiles horizontally and in front of
                        // the enemy, and within one sprite height vertically. Type 8 ignores the
                        // height check, and type 6 ignores both the height check and the facing
                        // check. The cooldown stays at 0 until a shot is fired.
                        if ((Math.abs(posY - level.posY) <= sprite.getHeight() || type == 6 || type == 8) && Math.abs(level.posX - posX) < 6 * level.tileWidth && (level.posX < posX && facing == FACING_LEFT || level.posX > posX && facing == FACING_RIGHT || type == 6)) {

                            // Type 9 first switches to its firing sequence and fires only once
                            // that sequence reaches frame 4.
                            if (type == 9) {
                                if (sprite.getSequence() != 2 + facing) {
                                    sprite.setSequence(2 + facing);
                                    return true;
                                }

                                if (sprite.getSequenceIndex() < 4) {
                                    return true;
                                }
                            }
                            fire();
                        }
                    } else {
                        --cooldown;
                    }
                }

                // Types 7 and 8 home in on the player one pixel per axis per tick. The horizontal
                // target is the player's centre, found by adding half of playerW.
                if (type == 8 || type == 7) {
                    if (level.posX + level.playerW / 2 < posX) {
                        velocityX = -1;
                    } else {
                        velocityX = 1;
                    }

                    if (level.posY < posY) {
                        velocityY = -1;
                    } else {
                        velocityY = 1;
                    }

                    // Every fifth tick, type 8 adds 2 - random(5) to each axis, which makes its
                    // path erratic.
                    if (tick % 5L == 0L && type == 8) {
                        velocityX += 2 - GameMidlet.random(5);
                        velocityY += 2 - GameMidlet.random(5);
                    }

                    // Any axis whose move would leave the level bounds is set to zero.
                    if (posY + velocityY < 0) {
                        velocityY = 0;
                    }

                    if (posY + velocityY + sprite.getHeight() > level.levelH) {
                        velocityY = 0;
                    }

                    if (posX + velocityX < 0) {
                        velocityX = 0;
                    }

                    if (posX + velocityX + sprite.getWidth() > level.levelW) {
                        velocityX = 0;
                    }

                    if (type == 7 && (velocityX != 0 || velocityY != 0)) {
                        if (Math.abs(velocityX) > Math.abs(velocityY) && velocityY != 0) {
                            velocityX *= Math.abs(velocityX) / Math.abs(velocityY);
                        } else if (Math.abs(velocityY) > Math.abs(velocityX) && velocityX != 0) {
                            velocityY *= Math.abs(velocityY) / Math.abs(velocityX);
                        }
                    }

                    // With a 24-pixel sprite and 16-pixel tiles, the loop checks 24 / 16 + 1 = 2
                    // rows of tiles, and works out the columns the same way.
                    int nextRow = (posY + velocityY) / level.tileHeight;

                    // stop when any tile covered by the sprite at the next position is solid
                    for(int rowOffset = 0; rowOffset < sprite.getHeight() / level.tileHeight + 1 && (velocityX != 0 || velocityY != 0); ++rowOffset) {
                        for(int colOffset = 0; colOffset < sprite.getWidth() / level.tileWidth + 1; ++colOffset) {
                            int nextCol = (posX + velocityX) / level.tileWidth;
                            int tileIndex = (nextRow + rowOffset) * level.levelCols + nextCol + colOffset;
                            if (level.tileData[tileIndex] >= level.solidMin && level.tileData[tileIndex] <= level.solidMax) {
                                velocityY = 0;
                                velocityX = 0;
                                break;
                            }
                        }
                    }

                    posX += velocityX;
                    posY += velocityY;

                    // The sprite sequence changes only when the horizontal direction changes.
                    if (velocityX < 0 && facing != FACING_LEFT) {
                        sprite.setSequence(0);
                        facing = FACING_LEFT;
                    } else if (velocityX > 0 && facing != FACING_RIGHT) {
                        sprite.setSequence(1);
                        facing = FACING_RIGHT;
                    }
                }

                // A type 10 shot moves while its tile is not solid. Hitting a solid tile, or
                // leaving the tile layer, switches it to sequence + 5, and it is dropped when that
                // sequence ends.
                if (type == 10) {
                    int sequence = sprite.getSequence();
                    if (posX / level.tileWidth < level.tileLayer.getColumns() && posY / level.tileHeight < level.tileLayer.getRows() && (level.tileLayer.getCell(posX / level.tileWidth, posY / level.tileHeight) < level.solidMin || level.tileLayer.getCell(posX / level.tileWidth, posY / level.tileHeight) > level.solidMax || sprite.getSequence() >= 5)) {
                        // Sequences 0, 2, 3 and 4 fly straight, 4 pixels per tick. Sequence 1
                        // homes in on the player. Sequences of 5 and above stay in place.
                        if (sequence != 0 && sequence != 2 && sequence != 3 && sequence != 4) {
                            if (sequence == 1 || sequence == 3) {
                                // Within three tiles of the player, a moving shot keeps its
                                // heading, and a sequence 1 shot becomes stuck so that it never
                                // re-aims. Farther away, it re-aims at 3 pixels per axis toward
                                // the smoothed player position.
                                if (BubbleBoostCanvas.integerSqrt(Math.abs(level.posX - posX) * Math.abs(level.posX - posX) + Math.abs(level.posY - posY) * Math.abs(level.posY - posY)) <= 3 * level.tileWidth && (velocityX != 0 || velocityY != 0) || stuck) {
                                    if (sequence == 1) {
                                        stuck = true;
                                    }
                                } else {
                                    velocityX = level.smoothX > posX ? 3 : -3;
                                    velocityY = level.smoothY > posY ? 3 : -3;
                                }

                                posX += velocityX;
                                posY += velocityY;
                            }
                        } else if (facing == FACING_LEFT) {
                            posX -= 4;
                        } else {
                            posX += 4;
                        }
                    } else {
                        sprite.setSequence(sequence + 5);
                    }

                    // sequence was read before any change this tick, so removal happens on a later
                    // tick, after the impact sequence has ended.
                    if (sequence > 4 && sprite.isSequenceEnd()) {
                        return false;
                    }
                } else if (type <= 4 || type == 11) {
                    // Types 0, 1, 4 and 11 walk their patrol line. Types 2 and 3 use the gravity
                    // walker in the else branch.
                    if (type != 3 && type != 2) {
                        if (type == 1) {
                            // Type 1 keeps walking while the player looks toward it or is out of
                            // its height band. When the player turns away within the band, it
                            // keeps walking for 10 more ticks, then switches to sequence 3 +
                            // facing and stops.
                            if (posX > level.posX && level.facingDir == FACING_LEFT || posX < level.posX && level.facingDir == FACING_RIGHT || posY - level.posY < -10 || posY - level.posY > sprite.getHeight()) {
                                if (sprite.getSequence() != facing) {
                                    sprite.setSequence(facing);
                                }

                                idleStart = -1L;
                                walk();
                            } else if (posY - level.posY >= -10 && posY - level.posY <= sprite.getHeight()) {
                                if (tick - idleStart >= 10L && idleStart != -1L) {
                                    if (sprite.getSequence() != 3 + facing) {
                                        sprite.setSequence(3 + facing);
                                    }
                                } else {
                                    if (idleStart == -1L) {
                                        idleStart = tick;
                                    }
                                    walk();
                                }
                            }
                        } else {
                            idleStart = -1L;
                            walk();
                        }
                    } else {
                        int mapRows = level.levelH / level.tileHeight;
                        // The enemy is in the air when its cell is above the solid range or is 0.
                        if (posY / level.tileHeight < mapRows && (level.tileLayer.getCell(posX / level.tileWidth, posY / level.tileHeight) > level.solidMax || level.tileLayer.getCell(posX / level.tileWidth, posY / level.tileHeight) == 0)) {
                            if (landed) {
                                int checkRow = posY / level.tileHeight;
                                boolean groundBelow = true;

                                // scan downwards for solid ground
                                while (groundBelow) {
                                    int cell;
                                    if (checkRow == mapRows || (cell = level.tileLayer.getCell(posX / level.tileWidth, checkRow)) < 0 || cell >= level.cavernMin && cell <= level.cavernMax || cell >= level.blockMin && cell <= level.blockMax) {
                                        groundBelow = false;
                                        break;
                                    }

                                    if (cell >= level.solidMin && cell <= level.solidMax) {
                                        break;
                                    }
                                    ++checkRow;
                                }

                                if (groundBelow) {
                                    landed = false;
                                    // Type 3 drops straight away. Type 2 starts at -3, so it rises
                                    // 6 pixels (3 + 2 + 1) before it falls.
                                    fallSpeed = type == 3 ? 1 : -3;
                                } else {
                                    // With no ground below, the enemy turns around and steps back
                                    // instead of falling.
                                    fallSpeed = 0;
                                    if (facing == FACING_LEFT) {
                                        faceRight();
                                        posX += speeds[type] * (boosted ? 2 : 1);
                                    } else {
                                        faceLeft();
                                        posX -= speeds[type] * (boosted ? 2 : 1);
                                    }
                                }
                            }

                            posY += fallSpeed;
                            // The fall speed grows by one each tick and is capped at 6 pixels per
                            // tick.
                            fallSpeed = Math.min(6, fallSpeed + 1);
                        } else {
                            int tileCol = posX / level.tileWidth;
                            if (facing == FACING_LEFT) {
                                // The enemy turns at the map edge or when the next column, one row
                                // up, is solid.
                                if (tileCol == 0 || level.tileLayer.getCell(tileCol - 1, posY / level.tileHeight - 1) >= level.solidMin && level.tileLayer.getCell(tileCol - 1, posY / level.tileHeight - 1) <= level.solidMax) {
                                    faceRight();
                                }
                            } else if (tileCol + 1 == level.levelCols || level.tileLayer.getCell(tileCol + 1, posY / level.tileHeight - 1) >= level.solidMin && level.tileLayer.getCell(tileCol + 1, posY / level.tileHeight - 1) <= level.solidMax) {
                                faceLeft();
                            }

                            landed = true;
                            // Snaps posY to the top of the tile. For example, with 16-pixel tiles,
                            // 37 becomes 32.
                            posY = posY / level.tileHeight * level.tileHeight;
                            if (facing == FACING_LEFT) {
                                posX -= speeds[type] * (boosted ? 2 : 1);
                            } else {
                                posX += speeds[type] * (boosted ? 2 : 1);
                            }
                        }
                    }
                }
            }

            updateVisibility();
            // A shot is dropped as soon as updateVisibility() has deactivated it off screen.
            if (type == 10 && !active) {
                return false;
            }
            sprite.setPosition(posX, posY);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike the off-screen hiding in updateVisibility(), this also removes the sprite from the
     * effect layer.
     */
    public void deactivate() {
        active = false;
        sprite.setVisible(false);
        level.removeFromLayer(level.effectLayer, sprite);
    }

    /**
     * Health never goes below 0. While the enemy is still alive, it turns toward the player and
     * crouches, which for type 11 also restarts its 12-tick firing countdown. Returns the
     * remaining health.
     */
    public int hit() {
        if (health > 0) {
            --health;
        }

        if (health > 0) {
            if (level.posX < posX)
                faceLeft();
            else
                faceRight();

            setCrouch(true);
        }

        return health;
    }

    private void setCrouch(boolean crouch) {
        if (crouch == crouched) {
            return;
        }

        // The pose changes only from the base sequences: below 4 while crouched and below 2 while
        // standing. This leaves special sequences to finish playing.
        if (sprite.getSequence() < 2 * (crouched ? 2 : 1)) {
            sprite.setSequence(facing + (crouch ? 2 : 0));
        }
        crouched = crouch;
        if (type == 11) {
            tick = 0;
        }
    }

    private void fire() {
        int offsetY = 0;
        int offsetX = facing == FACING_LEFT ? -1 : 1;
        offsetX *= sprite.getWidth() / 2;
        // The shot starts half a sprite width in front of the enemy, half a height above posY (a
        // full height for type 2).
        int shotX;
        if (facing == FACING_LEFT) {
            shotX = posX - sprite.getWidth() / 2;
        } else {
            shotX = posX + sprite.getWidth() / 2;
        }

        int shotY = posY - sprite.getHeight() / (type == 2 ? 1 : 2);
        if (type == 9) {
            // Type 9 fires from one tile below its top edge.
            shotY = posY - sprite.getHeight() + level.tileHeight;
        }

        // The constructor snaps the shot to the tile grid. For example, shotX 70 and shotY 40 with
        // 16-pixel tiles give posX 64 and posY 48.
        Enemy shot = new Enemy(level, 10, shotX / level.tileWidth, shotY / level.tileHeight);
        shot.facing = facing;
        shot.setUp();
        shot.show();
        shot.sprite.setSequence(shotSequence[type]);
        level.enemies.addElement(shot);
        cooldown = type == 9 ? 50 : 25;
    }

    private void show() {
        active = true;
        sprite.setPosition(posX, posY);
        sprite.setVisible(true);
    }

    private void updateVisibility() {
        // The camera offsets convert map coordinates to screen coordinates, and the shift halves
        // the sprite size to reach its centre.
        centerX = posX + level.cameraX + (sprite.getWidth() >> 1);
        centerY = posY + level.cameraY + (sprite.getHeight() >> 1);

        // The enemy is active while its centre is within 30 pixels of the canvas. For example, on
        // a canvas 240 pixels wide, centerX must be between -30 and 270, exclusive.
        if (centerX > -30 && centerX < level.getWidth() + 30 && centerY > -30 && centerY < level.getHeight() + 30) {
            if (!active) {
                show();
            }
        } else if (active) {
            // This only hides the sprite; it stays in the layer, so it can be shown again later.
            active = false;
            sprite.setVisible(false);
        }
    }
}
