/*
 * Loads map objects from scene records and runs each update by kind: kind 0 plays a keyframe
 * timeline, 1 runs a script, 2 and 3 are triggers that start other objects, 4 is steered by held
 * input, and 43 wanders or chases the player and engages when close. Objects start one another
 * through dispatchCommand, which wakes the target and begins its timeline, script or trigger
 * check. Flag bit 8 marks an object idle, and targetIndex latches a fired trigger until bit 32
 * lets it clear. Timeline and script progress live in static GameCanvas fields shared by all
 * objects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map object whose per-update behaviour is chosen by kind. setFlag mirrors flags into
 * GameCanvas.savedEntityFlags. Bits 16 or 64 hide the object from both update and render.
 */
public final class Actor extends Entity
{
    /**
     * Set by registerPlayer to the first kind-4 object; triggers and scripts fall back to it when
     * target slot 0 is empty.
     */
    public static Actor player;
    /**
     * Skipped by the collision loop in applyMovement, so the two never block each other.
     */
    public Actor partner;
    public Actor linked;
    /**
     * Set by engage to the kind-43 object that started its target.
     */
    public Actor engagedMonster;
    /**
     * Masks tested against moveFlags, given their values in the static block.
     */
    public static int FLAG_MIRROR;
    public static int FLAG_FLIP;
    public static int FLAG_LOOP;
    public static int FLAG_PAUSE;
    /**
     * Indexes GameCanvas.animations and picks the branch in update and dispatchCommand.
     */
    public int kind;
    /**
     * Bit uses in the shown code: 1 and 2 are passed to drawing as horizontal and vertical
     * mirroring, 4 and 8 stop behaviour, 16 or 64 hide, 32 lets a latched trigger clear, 128
     * freezes animation.
     */
    public int flags;
    /**
     * Object indices per slot, negative meaning empty; a kind-2 trigger in state 3 uses slot 3 as
     * a bit number instead.
     */
    public short[] targetIds;
    /**
     * homeX, homeDepth and homeY are restored by update when a hidden kind-43 object's return
     * timer runs out.
     */
    public int homeX;
    public int homeDepth;
    public int homeY;
    /**
     * Position in GameCanvas.entities and savedEntityFlags.
     */
    public int index;
    public int moveFlags;
    public int depthScale;
    /**
     * -1 means unlatched; otherwise the index of the started target, or for trigger state 3 the
     * state number itself.
     */
    public int targetIndex;
    public short[] edgeFlags;
    /**
     * Scratch arrays: getFrameBounds and getWorldBounds fill and return the same array each time,
     * so a result is overwritten by the next call on that object.
     */
    public short[] frameBounds;
    public short[] localBounds;
    public short[] worldBounds;
    public int velX;
    public int velY;
    public int fallSpeed;
    /**
     * pushX and pushY enter the trial position in applyMovement; pushX is also folded into velX
     * there.
     */
    public int pushX;
    public int accel;
    public int pushY;
    /**
     * Number of updates a hidden kind-43 object waits before returning home.
     */
    public int returnDelay;
    public Stats stats;
    /**
     * Record position in this object's timeline keyframes; applyKeyframe only moves it forward,
     * and beginTimeline sets it back to 0.
     */
    public int keyframeIndex;
    
    public Actor() {
        this.flags = 0;
        this.depthScale = 1;
        this.targetIndex = -1;
        this.edgeFlags = new short[4];
        this.frameBounds = new short[4];
        this.localBounds = new short[4];
        this.worldBounds = new short[4];
        this.returnDelay = 500;
        this.keyframeIndex = 0;
    }

    /**
     * Reads the record at objectRecordOffsets[index] in sceneData: 2 skipped bytes, kind, start state,
     * 4-byte flags, 1 skipped byte, a count byte, x, y, 8 skipped bytes, then the target ids. The
     * ids start 22 bytes in, so a record with 3 targets is 28 bytes long.
     */
    public final void loadFromData(final int index) {
        this.index = index;
        final byte[] sceneData = GameCanvas.sceneData;
        int pos = GameCanvas.objectRecordOffsets[index];
        pos += 2;
        this.kind = sceneData[pos++];
        // Each image index listed by the animation is looked up in animImages, so images lines up
        // with the animation's own numbering.
        this.animation = GameCanvas.animations[this.kind];
        this.images = new Image[this.animation.indices.length];
        for (int i = 0; i < this.animation.indices.length; ++i) {
            this.images[i] = GameCanvas.animImages[this.animation.indices[i]];
        }
        final byte state = sceneData[pos++];
        this.flags = GameCanvas.readUnsigned(sceneData, pos, 4);
        pos += 4;
        pos++;
        // The count byte is halved, so a byte of 6 gives 3 target ids.
        final int targetCount = sceneData[pos++] >> 1;
        this.x = GameCanvas.readUnsigned(sceneData, pos, 2);
        this.homeX = this.x;
        pos += 2;
        // y, targetY and the home fields all start from this one coordinate.
        this.targetY = GameCanvas.readUnsigned(sceneData, pos, 2);
        this.homeDepth = this.targetY;
        this.y = this.targetY;
        this.homeY = this.y;
        pos += 2;
        pos += 8;
        this.targetIds = new short[targetCount];
        for (int j = 0; j < targetCount; ++j) {
            this.targetIds[j] = (short)GameCanvas.readUnsigned(sceneData, pos, 2);
            pos += 2;
        }
        // spriteBounds holds four shorts per object, so object 5 copies entries 20 to 23.
        System.arraycopy(GameCanvas.spriteBounds, index << 2, this.localBounds, 0, 4);
        this.targetIndex = -1;
        // Restart is forced, so the start state applies even when it matches the previous one.
        super.setAnimState(state, true, true);
        // Animation version bit 2 also turns on the frame-box collision test in applyMovement.
        if ((this.animation.version & 0x2) != 0x0) {
            this.edgeFlags[0] = 0;
            this.edgeFlags[1] = 0;
            this.edgeFlags[2] = 1;
            this.edgeFlags[3] = 1;
        }
    }

    /**
     * Sets up an object that has no scene record and returns it. All four target slots are empty,
     * and localBounds is -1 in every corner, so getWorldBounds yields a point box such as (99, 49,
     * 99, 49) at x 100, targetY 50, which overlaps never reports as touching. Position is left as
     * it was.
     */
    public final Actor initObject(final int index, final int kind, final int state) {
        this.index = index;
        this.kind = kind;
        this.animation = GameCanvas.animations[kind];
        this.images = new Image[this.animation.indices.length];
        for (int i = 0; i < this.animation.indices.length; ++i) {
            this.images[i] = GameCanvas.animImages[this.animation.indices[i]];
        }
        this.targetIds = new short[] { -1, -1, -1, -1 };
        this.localBounds = new short[] { -1, -1, -1, -1 };
        this.targetIndex = -1;
        super.setAnimState(state, true, true);
        if ((this.animation.version & 0x2) != 0x0) {
            this.edgeFlags[0] = 0;
            this.edgeFlags[1] = 0;
            this.edgeFlags[2] = 1;
            this.edgeFlags[3] = 1;
        }
        return this;
    }

    /**
     * Clears links, bounds, motion and animation so the object can be set up again; the four bound
     * arrays are zeroed in place, not replaced. targetIds becomes null, so loadFromData or
     * initObject must run before anything reads a target slot.
     */
    public final void resetForReuse() {
        this.engagedMonster = null;
        this.linked = null;
        for (int i = 0; i < this.localBounds.length; ++i) {
            this.localBounds[i] = 0;
            this.worldBounds[i] = 0;
            this.edgeFlags[i] = 0;
            this.frameBounds[i] = 0;
        }
        this.index = 0;
        this.kind = 0;
        this.pushX = 0;
        this.accel = 0;
        this.pushY = 0;
        this.keyframeIndex = 0;
        this.moveFlags = 0;
        this.flags = 0;
        this.partner = null;
        this.depthScale = 1;
        this.homeX = 0;
        this.homeDepth = 0;
        this.homeY = 0;
        this.targetIds = null;
        this.targetIndex = 0;
        this.animDone = false;
        this.reset();
        this.animation = null;
        this.images = null;
        this.loopAnim = true;
        this.ignoreCollision = false;
        this.x = 0;
        this.targetY = 0;
        this.y = 0;
        this.velX = 0;
        this.velY = 0;
        this.fallSpeed = 0;
    }

    public final boolean hasFlag(final int mask) {
        return (this.flags & mask) != 0x0;
    }

    /**
     * Also writes flags back to savedEntityFlags for objects below sceneObjectCount, except while currentState is
     * 29. Bits 16 and 64 are set on the linked object even when this call clears them. Bit 64 also
     * drops the link. Either bit rebuilds the visible list.
     */
    public final void setFlag(final int mask, final boolean on) {
        if (on) {
            this.flags |= mask;
        }
        else {
            this.flags &= ~mask;
        }
        if (this.index < GameCanvas.sceneObjectCount && GameCanvas.getInstance().currentState != 29) {
            GameCanvas.savedEntityFlags[this.index] = this.flags;
        }
        if ((mask & 0x10) != 0x0 || (mask & 0x40) != 0x0) {
            if (this.linked != null) {
                // The linked object runs this same method, so a chain of links is followed to its
                // end.
                this.linked.setFlag(mask, true);
                if ((mask & 0x40) != 0x0) {
                    this.linked = null;
                }
            }
            GameCanvas.buildVisibleList();
        }
    }

    /**
     * Reached from dispatchCommand for kind 2, so a trigger started by another object gets one
     * immediate check on top of its regular updates.
     */
    private void updateIdle() {
        if (Actor.player.hasFlag(4)) {
            return;
        }
        this.updateTrigger();
    }

    /**
     * The trigger's animation state picks its mode. State 0 fires when its box touches the slot 0
     * object or the player, state 1 also needs a press of mask 144, state 2 fires on its first
     * check, and state 3 fires when the slot 0 object has the bit named by targetIds[3]. States 0
     * and 1 start slot 1 only if it is idle with bit 8.
     */
    private void updateTrigger() {
        switch (this.getState()) {
            case 0: {
                Actor actor;
                if ((actor = this.getTargetActor(0)) == null) {
                    actor = Actor.player;
                }
                // Unlatched: a touch with an idle slot 1 target starts it and latches its index.
                if (this.targetIndex == -1) {
                    if (!this.overlapsBounds(this.getWorldBounds(), actor.getWorldBounds())) {
                        break;
                    }
                    if (!(actor = this.getTargetActor(1)).hasFlag(8)) {
                        break;
                    }
                    if (this.targetIndex != -1) {
                        break;
                    }
                    // A target whose y differs from its targetY is moved to this trigger's targetY
                    // and its horizontal speed stopped before it starts.
                    if (actor.y != actor.targetY) {
                        actor.y = this.targetY;
                        actor.velX = 0;
                    }
                    actor.dispatchCommand();
                    this.targetIndex = actor.index;
                    break;
                }
                else {
                    // Latched: clears only while bit 32 is set and the boxes no longer touch, so
                    // leaving and coming back fires again.
                    if (!this.hasFlag(32)) {
                        break;
                    }
                    if (this.overlapsBounds(this.getWorldBounds(), actor.getWorldBounds())) {
                        break;
                    }
                    this.targetIndex = -1;
                    break;
                }
            }
            case 1: {
                Actor actor;
                if ((actor = this.getTargetActor(0)) == null) {
                    actor = Actor.player;
                }
                if (this.overlapsBounds(this.getWorldBounds(), actor.getWorldBounds()) && GameCanvas.isPressed(144)) {
                    if ((actor = this.getTargetActor(1)).hasFlag(8) && this.targetIndex == -1) {
                        actor.dispatchCommand();
                        if (actor.y != actor.targetY) {
                            actor.y = this.targetY;
                            actor.velX = 0;
                        }
                        this.targetIndex = actor.index;
                        GameCanvas.endInputFrame();
                        break;
                    }
                    // With the target busy or already latched, a press instead unlatches when bit
                    // 32 is set.
                    if (this.hasFlag(32)) {
                        this.targetIndex = -1;
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Fires at once: the trigger goes idle, starts slot 1 and unlatches, and stays
                // idle until something dispatches it again.
                if (this.targetIndex != this.getState()) {
                    this.setFlag(8, true);
                    this.getTargetActor(1).dispatchCommand();
                    this.targetIndex = -1;
                    break;
                }
                break;
            }
            case 3: {
                Actor actor;
                if ((actor = this.getTargetActor(0)) == null) {
                    break;
                }
                if (this.targetIndex != this.getState()) {
                    // targetIds[3] is a bit number: a value of 3 tests flags & 8 on the slot 0
                    // object.
                    if ((actor.flags & 1 << this.targetIds[3]) == 0x0) {
                        break;
                    }
                    if ((actor = this.getTargetActor(1)) == null) {
                        break;
                    }
                    if (actor.y != actor.targetY) {
                        actor.y = this.targetY;
                        actor.velX = 0;
                    }
                    actor.dispatchCommand();
                    // The latch stores the state number 3, which is what the test above compares
                    // against.
                    this.targetIndex = this.getState();
                    break;
                }
                else {
                    if (!this.hasFlag(32)) {
                        break;
                    }
                    this.targetIndex = -1;
                    break;
                }
            }
        }
    }

    private void beginTimeline() {
        // While timelinePlaying is set, update skips every object whose kind is not 0, so only timeline
        // objects move. currentTimeline becomes the timeline whose actor list holds this object.
        if (GameCanvas.checkChecksum14()) {
            return;
        }
        // Clearing bit 8 lets update reach playTimeline for this kind-0 object from the next
        // update on.
        this.setFlag(8, false);
        GameCanvas.timelinePlaying = true;
        GameCanvas.timelinePaused = false;
        GameCanvas.timelineSkipping = false;
        GameCanvas.timelineStep = 0;
        // Motion is zeroed for the actors of every timeline, not only the chosen one. keyframeIndex
        // goes back to 0 so that applyKeyframe scans from the first record.
        for (int i = 0; i < GameCanvas.timelineCount; ++i) {
            for (int j = 0; j < GameCanvas.timelineActorCounts[i]; ++j) {
                if (GameCanvas.timelineActors[i][j] == this.index) {
                    if (GameCanvas.currentTimeline != i) {
                        GameCanvas.currentTimeline = i;
                    }
                }
                this.accel = 0;
                this.fallSpeed = 0;
                this.velY = 0;
                this.velX = 0;
                Actor actor = GameCanvas.getObject(GameCanvas.timelineActors[i][j]);
                actor.keyframeIndex = 0;
                actor.accel = 0;
                actor.fallSpeed = 0;
                actor.velY = 0;
                actor.velX = 0;
            }
        }
    }

    /**
     * Applies one timeline step per update, or every remaining step at once after a press of mask
     * 64 sets timelineSkipping. At the last step it goes idle, lifts timelinePlaying and starts the slot 0
     * target. Nothing runs while timelinePaused is set.
     */
    private void playTimeline() {
        if (GameCanvas.timelinePaused) {
            return;
        }
        if (GameCanvas.timelineSkipping) {
            while (GameCanvas.timelineStep < GameCanvas.timelineLengths[GameCanvas.currentTimeline]) {
                this.applyKeyframe(GameCanvas.timelineStep);
                ++GameCanvas.timelineStep;
            }
            // After a skip the whole timeline has run in one update, and focus is set on this
            // object.
            GameCanvas.setFocus(this, true);
        }
        else {
            this.applyKeyframe(GameCanvas.timelineStep);
            ++GameCanvas.timelineStep;
        }
        // At the end this object goes idle and its velocity is zeroed.
        if (GameCanvas.timelineStep >= GameCanvas.timelineLengths[GameCanvas.currentTimeline]) {
            this.setFlag(8, true);
            GameCanvas.timelinePlaying = false;
            GameCanvas.timelineSkipping = false;
            this.velY = 0;
            this.velX = 0;
            Actor target;
            if ((target = this.getTargetActor(0)) != null) {
                target.dispatchCommand();
                // Setting bit 8 again matters when the slot 0 target is this object itself,
                // because its dispatchCommand has just cleared it.
                this.setFlag(8, true);
            }
        }
        // Checked after this update's step, so a skip press takes effect from the next update.
        if (GameCanvas.isPressed(64)) {
            GameCanvas.timelineSkipping = true;
        }
    }

    /**
     * Moves every actor of the current timeline to the given step. An exact keyframe time snaps state,
     * position and flag bits 1 and 16. Between two keyframes, each step adds (next - current) /
     * time gap. For x going from 100 to 130 over a gap of 4, each step adds 7, reaching 128 until
     * the next keyframe snaps it to 130. Consecutive times must differ, or the division throws.
     */
    private void applyKeyframe(final int step) {
        for (int i = 0; i < GameCanvas.timelineActorCounts[GameCanvas.currentTimeline]; ++i) {
            final short objectId = GameCanvas.timelineActors[GameCanvas.currentTimeline][i];
            Actor actor;
            if ((actor = GameCanvas.getObject(objectId)) == null) {
                continue;
            }
            // update skips non-zero kinds while timelinePlaying is set, so timeline actors are animated
            // here.
            actor.updateAnim();
            // Keyframes are 10-byte records: time at 0, state at 2, x at 5, y at 7, flags at 9.
            final byte[] keys = GameCanvas.timelineKeyframes[GameCanvas.currentTimeline][i];
            final int keyCount = keys.length / 10;
            // keyframeIndex advances while the step has reached the next keyframe's time. A step
            // equal to a keyframe time snaps the values and then still adds the first
            // interpolation step below.
            while (true) {
                final int base = actor.keyframeIndex * 10;
                if (step == GameCanvas.readShort(keys, base + 0)) {
                    final byte keyFlags = GameCanvas.readByte(keys, base + 9);
                    actor.setFlag(1, (keyFlags & 0x1) != 0x0);
                    actor.setFlag(16, (keyFlags & 0x2) != 0x0);
                    actor.setAnimState(GameCanvas.readShort(keys, base + 2), true, true);
                    actor.x = GameCanvas.readShort(keys, base + 5);
                    actor.y = GameCanvas.readShort(keys, base + 7);
                    actor.targetY = actor.y;
                }
                else if (step <= GameCanvas.readShort(keys, keys.length - 10 + 0) && (step <= GameCanvas.readShort(keys, base + 0) || step >= GameCanvas.readShort(keys, base + 0 + 10))) {
                    if (step >= GameCanvas.readShort(keys, base + 0 + 10)) {
                        ++actor.keyframeIndex;
                    }
                    continue;
                }
                if (actor.keyframeIndex < keyCount - 1) {
                    final short nextX = GameCanvas.readShort(keys, base + 5 + 10);
                    final short nextY = GameCanvas.readShort(keys, base + 7 + 10);
                    final int timeGap = GameCanvas.readShort(keys, base + 0 + 10) - GameCanvas.readShort(keys, base + 0);
                    final short curX = GameCanvas.readShort(keys, base + 5);
                    final short curY = GameCanvas.readShort(keys, base + 7);
                    final int stepX = (nextX - curX) / timeGap;
                    final int stepY = (nextY - curY) / timeGap;
                    actor.x += stepX;
                    actor.y += stepY;
                    // targetY holds the current keyframe's y, not the moving y, between keyframes.
                    actor.targetY = curY;
                    // Only the object running the timeline keeps the per-step motion as its
                    // velocity.
                    if (actor == this) {
                        this.velX = stepX;
                        this.velY = stepY;
                    }
                }
                break;
            }
        }
    }

    /**
     * Starts the script whose scriptOwners entry equals this index. If none matches, currentScript keeps its
     * previous value, and that script starts if the value is 0 or more.
     */
    private void beginScript() {
        if (GameCanvas.scriptRunning) {
            return;
        }
        // Clearing bit 8 lets update call playScript for this kind-1 object from the next update
        // on.
        this.setFlag(8, false);
        GameCanvas.scriptRunning = true;
        GameCanvas.scriptPos = 0;
        for (int i = 0; i < GameCanvas.scriptOwners.length; ++i) {
            if (GameCanvas.scriptOwners[i] == this.index) {
                GameCanvas.currentScript = i;
                break;
            }
        }
        if (GameCanvas.currentScript >= 0) {
            GameCanvas.startScript(GameCanvas.currentScript);
        }
    }

    /**
     * Advances the shared script once per update. When runScript clears scriptRunning, it starts
     * the slot 0 target unless that is the player (the fallback for an empty slot), unlatches and
     * goes idle.
     */
    private void playScript() {
        GameCanvas.runScript();
        if (!GameCanvas.scriptRunning) {
            Actor actor;
            if ((actor = this.getTargetActor(0)) == null) {
                actor = Actor.player;
            }
            if (actor != Actor.player) {
                actor.dispatchCommand();
            }
            this.targetIndex = -1;
            this.setFlag(8, true);
        }
    }

    /**
     * Like beginScript, but for objectIndex: this object goes idle, and that object is started and recorded in
     * the latch.
     */
    public final void jumpToTarget(final int objectIndex) {
        this.setFlag(8, true);
        for (int i = 0; i < GameCanvas.scriptOwners.length; ++i) {
            if (GameCanvas.scriptOwners[i] == objectIndex) {
                GameCanvas.currentScript = i;
                break;
            }
        }
        final Actor actor = GameCanvas.getObject(objectIndex);
        // dispatchCommand runs before scriptRunning is set here, so a kind-1 target's beginScript
        // can still start its own script first.
        actor.dispatchCommand();
        GameCanvas.scriptRunning = true;
        GameCanvas.scriptPos = 0;
        this.targetIndex = actor.index;
        if (GameCanvas.currentScript >= 0) {
            GameCanvas.startScript(GameCanvas.currentScript);
        }
    }

    /**
     * Offsets localBounds by x and targetY, not y: local (-8, -16, 8, 0) at x 100, targetY 50
     * gives (92, 34, 108, 50).
     */
    private short[] getWorldBounds() {
        this.worldBounds[0] = (short)(this.localBounds[0] + this.x);
        this.worldBounds[1] = (short)(this.localBounds[1] + this.targetY);
        this.worldBounds[2] = (short)(this.localBounds[2] + this.x);
        this.worldBounds[3] = (short)(this.localBounds[3] + this.targetY);
        return this.worldBounds;
    }

    /**
     * Frame offsets 0 to 3 of the current frame are placed around x and targetY. With bit 1 set,
     * offset 3 fills slot 2 and offset 2 fills slot 3.
     */
    private short[] getFrameBounds() {
        this.frameBounds[0] = (short)(this.animation.getOffset(this.getFrame(), 0, false) + this.x);
        this.frameBounds[1] = (short)(this.animation.getOffset(this.getFrame(), 1, false) + this.targetY);
        if (this.hasFlag(1)) {
            this.frameBounds[2] = (short)(this.animation.getOffset(this.getFrame(), 3, false) + this.x);
            this.frameBounds[3] = (short)(this.animation.getOffset(this.getFrame(), 2, false) + this.targetY);
        }
        else {
            this.frameBounds[2] = (short)(this.animation.getOffset(this.getFrame(), 2, false) + this.x);
            this.frameBounds[3] = (short)(this.animation.getOffset(this.getFrame(), 3, false) + this.targetY);
        }
        return this.frameBounds;
    }

    /**
     * Goes through this object's overlaps, so it is false whenever this object ignores collision
     * or is disabled, whatever the other box.
     */
    private boolean overlapsBounds(final short[] a, final short[] b) {
        return this.overlaps(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    /**
     * Inclusive on both axes and measured on x and targetY: with range 20, a gap of 20 counts and
     * 21 does not.
     */
    private boolean nearby(final Entity entity, final int rangeX, final int rangeY) {
        final int dx = Math.abs(entity.x - this.x);
        final int dy;
        if ((dy = Math.abs(entity.targetY - this.targetY)) <= rangeY && dx <= rangeX) {
            return true;
        }
        return false;
    }

    /**
     * applyMovement treats any result other than -1 as blocking; diamondMap is passed on as the
     * fourth argument.
     */
    private static int getBlockingTile(final int x, final int y) {
        if (GameCanvas.diamondMap) {
            return GameCanvas.getTileAt(x, y, 3, true, false);
        }
        return GameCanvas.getTileAt(x, y, 3, false, false);
    }

    /**
     * With restart true, the state restarts even if unchanged. After setAnimState the state always
     * equals state, so with restart false this returns without reapplying velocity data. Bit 1 comes from
     * FLAG_PAUSE on diamond maps and from FLAG_LOOP otherwise. Only on diamond maps is it left
     * alone when moveFlags is 0.
     */
    public final void setState(int state, final boolean restart) {
        if (GameCanvas.diamondMap) {
            // FLAG_FLIP forces the low bit, so state 4 becomes 5.
            if ((this.moveFlags & Actor.FLAG_FLIP) != 0x0) {
                state |= 0x1;
            }
            super.setAnimState(state, restart, true);
            if (!restart && this.getState() == state) {
                return;
            }
            if (this.moveFlags != 0) {
                this.setFlag(1, (this.moveFlags & Actor.FLAG_PAUSE) != 0x0);
            }
            this.applyAnimationData();
        }
        else {
            super.setAnimState(state, restart, true);
            if (!restart && this.getState() == state) {
                return;
            }
            this.setFlag(1, (this.moveFlags & Actor.FLAG_LOOP) != 0x0);
            this.applyAnimationData();
        }
    }

    /**
     * Each state has a 5-byte motion record: a mask byte, then velX, velY, fallSpeed and accel. A
     * value is loaded only if its mask bit (1, 2, 4 or 8) is set, so the rest keep their current
     * values; state 3 reads bytes 15 to 19. velX is negated under flag bit 1, and off diamond maps
     * FLAG_MIRROR negates velY and accel too.
     */
    private void applyAnimationData() {
        final byte[] motion = this.animation.motion;
        final int base = this.getState() * 5;
        final byte mask = motion[base];
        if ((mask & 0x1) != 0x0) {
            this.velX = motion[base + 1];
            if (this.hasFlag(1)) {
                this.velX = -this.velX;
            }
        }
        if ((mask & 0x2) != 0x0) {
            this.velY = motion[base + 2];
        }
        if ((mask & 0x4) != 0x0) {
            this.fallSpeed = motion[base + 3];
        }
        if ((mask & 0x8) != 0x0) {
            this.accel = motion[base + 4];
        }
        if (!GameCanvas.diamondMap && (this.moveFlags & Actor.FLAG_MIRROR) != 0x0) {
            if ((mask & 0x2) != 0x0) {
                this.velY = -this.velY;
            }
            if ((mask & 0x8) != 0x0) {
                this.accel = -this.accel;
            }
        }
    }

    /**
     * Reads GameCanvas.entities by the stored id; a negative id is an empty slot and gives null.
     */
    private Actor getTargetActor(final int slot) {
        final short id;
        if ((id = this.targetIds[slot]) >= 0) {
            return GameCanvas.entities[id];
        }
        return null;
    }

    /**
     * Tests a trial point of position plus velocity plus push, then moves. With velX 3, pushX 2
     * and x 100 and nothing blocking, the trial x is 105, x becomes 103 and velX becomes 5 for
     * later updates. fallSpeed grows by accel and is added to y with velY; y snaps to targetY once
     * it reaches it while fallSpeed was positive.
     */
    private void applyMovement() {
        final int startX = this.x;
        final int startTargetY = this.targetY;
        int velX = this.velX;
        final int startFallSpeed = this.fallSpeed;
        int velY = this.velY;
        int pushX = this.pushX;
        int pushY = this.pushY;
        final int accel = this.accel;
        final int trialX = this.x + velX + pushX;
        final int trialY = this.targetY + velY + pushY;
        if ((this.animation.version & 0x2) != 0x0) {
            // Placed at the trial point so getFrameBounds measures there; the start position is
            // restored after the loop.
            this.x = trialX;
            this.targetY = trialY;
            for (int i = 0; i < GameCanvas.visibleCount; ++i) {
                final Actor other;
                // Skips itself, negative indices, its partner, all checks while this object is
                // idle, and pairs where both animations have version bit 4.
                if ((other = GameCanvas.visibleActors[i]) != this && other.index > -1 && this.partner != other && !this.hasFlag(8) && ((this.animation.version & 0x4) == 0x0 || (other.animation.version & 0x4) == 0x0)) {
                    if (!this.overlapsBounds(this.getFrameBounds(), other.getFrameBounds())) {
                        continue;
                    }
                    // With bit 16 or 4 this object passes through other objects.
                    if (this.hasFlag(16) || this.hasFlag(4)) {
                        continue;
                    }
                    pushY = (velY = 0);
                    pushX = (velX = 0);
                }
            }
            this.x = startX;
            this.targetY = startTargetY;
        }
        // A blocking tile stops horizontal motion and push, and velY, but pushY and fallSpeed are
        // kept.
        if (getBlockingTile(trialX, trialY) != -1) {
            if (velX != 0 || pushX != 0) {
                pushX = (velX = 0);
            }
            if (velY != 0 || pushY != 0) {
                velY = 0;
            }
        }
        this.velX += pushX;
        this.x += velX;
        this.fallSpeed += accel;
        this.y += this.fallSpeed + velY;
        this.targetY += velY;
        if (this.y >= this.targetY && startFallSpeed > 0) {
            this.y = this.targetY;
        }
    }

    /**
     * Only the first kind-4 object to call this becomes the player; later ones are ignored while
     * player is set.
     */
    public final void registerPlayer() {
        switch (this.kind) {
            case 4: {
                if (Actor.player == null) {
                    Actor.player = this;
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Nothing runs while redrawPending is set or the game menu or task info is open. The kind-43
     * return timer runs before the hidden check, so a hidden object keeps counting toward going
     * home. Hidden objects (mask 80) skip animation and behaviour, bit 128 skips animation only,
     * and bit 8 keeps animation but skips behaviour.
     */
    public final void update() {
        if (!GameCanvas.getInstance().redrawPending) {
            if (GameCanvas.gameMenuOpen || GameCanvas.taskInfoOpen) {
                return;
            }
            if (GameCanvas.timelinePlaying && this.kind != 0) {
                return;
            }
            // The old count is compared before the increment. A count starting at 0 with
            // returnDelay 500 therefore sends the object home on the 502nd update with bit 16.
            if (this.hasFlag(16) && this.kind == 43 && GameCanvas.returnTimers[this.index]++ > this.returnDelay) {
                this.x = this.homeX;
                this.targetY = this.homeY;
                this.y = this.homeDepth;
                GameCanvas.returnTimers[this.index] = 0;
                this.setFlag(16, false);
            }
            if (this.hasFlag(80)) {
                return;
            }
            if (!this.hasFlag(128)) {
                this.updateAnim();
            }
            if (this.hasFlag(8)) {
                return;
            }
            switch (this.kind) {
                case 0: {
                    this.playTimeline();
                    break;
                }
                case 1: {
                    this.playScript();
                    break;
                }
                case 2: {
                    this.updateTrigger();
                    break;
                }
                case 3: {
                    this.updatePressTrigger();
                    break;
                }
                case 4: {
                    this.steer();
                    break;
                }
                case 43: {
                    // Kind 43 holds still while a dialog is shown, though it has already animated
                    // this update.
                    if (GameCanvas.dialogActive) {
                        break;
                    }
                    this.attackOrChase();
                    break;
                }
            }
        }
    }

    /**
     * Starts an object from another one: mask 92 clears bits 4, 8, 16 and 64, waking and showing
     * it, then kind 0 begins a timeline, kind 1 a script and kind 2 a trigger check. Other kinds
     * are only woken.
     */
    private void dispatchCommand() {
        this.setFlag(92, false);
        switch (this.kind) {
            case 0: {
                this.beginTimeline();
                break;
            }
            case 2: {
                this.updateIdle();
                break;
            }
            case 1: {
                this.beginScript();
                break;
            }
        }
    }

    /**
     * Like updateTrigger state 1, but it always tests against the player and starts the slot 0
     * target.
     */
    private void updatePressTrigger() {
        Actor actor;
        if (this.overlapsBounds(this.getWorldBounds(), (actor = Actor.player).getWorldBounds()) && GameCanvas.isPressed(144)) {
            if ((actor = this.getTargetActor(0)).hasFlag(8) && this.targetIndex == -1) {
                actor.dispatchCommand();
                if (actor.y != actor.targetY) {
                    actor.y = this.targetY;
                    actor.velX = 0;
                }
                this.targetIndex = actor.index;
                GameCanvas.endInputFrame();
                return;
            }
            if (this.hasFlag(32)) {
                this.targetIndex = -1;
            }
        }
    }

    /**
     * States 0 to 3 pair with moving states 4 to 7. Holding mask 260, 2056, 513 or 1026 picks
     * states 4 to 7 in that order; when none is held the state drops by 4, and releasing one while
     * another is held picks that mask's state from 0 to 3. Movement applies on every update.
     */
    private void steer() {
        switch (this.getState()) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (GameCanvas.isHeld(260)) {
                    this.setState(4, true);
                    break;
                }
                if (GameCanvas.isHeld(2056)) {
                    this.setState(5, true);
                    break;
                }
                if (GameCanvas.isHeld(513)) {
                    this.setState(6, true);
                    break;
                }
                if (GameCanvas.isHeld(1026)) {
                    this.setState(7, true);
                    break;
                }
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                if (!GameCanvas.isHeld(260) && !GameCanvas.isHeld(2056) && !GameCanvas.isHeld(513) && !GameCanvas.isHeld(1026)) {
                    this.setState(this.getState() - 4, true);
                    break;
                }
                if (GameCanvas.isReleased(260)) {
                    this.setState(0, true);
                    break;
                }
                if (GameCanvas.isReleased(2056)) {
                    this.setState(1, true);
                    break;
                }
                if (GameCanvas.isReleased(513)) {
                    this.setState(2, true);
                    break;
                }
                if (GameCanvas.isReleased(1026)) {
                    this.setState(3, true);
                    break;
                }
                break;
            }
        }
        this.applyMovement();
    }

    /**
     * In states 0 to 3 it engages within 20, chases within 90 (both only with autoBattle on) and
     * otherwise wanders. In states 4 to 7 it engages the same way, or drops back by 4 once the
     * animation is done. Nothing happens, not even movement, while checkChecksum14 is true.
     */
    private void attackOrChase() {
        if (GameCanvas.checkChecksum14()) {
            return;
        }
        switch (this.getState()) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (this.nearby(Actor.player, 90, 90) && GameCanvas.autoBattle) {
                    if (this.nearby(Actor.player, 20, 20)) {
                        this.engage();
                        break;
                    }
                    this.chasePlayer();
                    break;
                }
                else {
                    this.wander();
                    break;
                }
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                if (this.nearby(Actor.player, 20, 20) && GameCanvas.autoBattle) {
                    this.engage();
                    break;
                }
                if (this.animDone) {
                    this.setState(this.getState() - 4, true);
                    break;
                }
                break;
            }
        }
        this.applyMovement();
    }

    /**
     * Starts the slot 0 target, records this object as the player's engagedMonster and latches on the
     * target.
     */
    private void engage() {
        final Actor actor = this.getTargetActor(0);
        actor.dispatchCommand();
        Actor.player.engagedMonster = this;
        this.targetIndex = actor.index;
        GameCanvas.endInputFrame();
    }

    /**
     * A first draw below 50 lets it act at all; then a second draw above 50 turns to a random
     * state 0 to 3, otherwise it switches to the moving state paired with its current one.
     */
    private void wander() {
        if (GameCanvas.randomInt(0, 0, 100) < 50) {
            if (GameCanvas.randomInt(0, 0, 100) > 50) {
                this.turnRandom();
            }
            else {
                this.setState(this.getState() + 4, true);
            }
        }
    }

    private void turnRandom() {
        // Dividing by 100 maps draws 0-99, 100-199, 200-299 and 300-399 to states 0 to 3.
        this.setState(GameCanvas.randomInt(0, 0, 400) / 100, true);
    }

    /**
     * Picks the moving state along the larger gap, with ties going to x. At x 150 against the
     * player's 100 with a y gap of 30, dx 50 wins and state 6 is chosen; equal positions change
     * nothing. Gaps use y, while nearby uses targetY.
     */
    private void chasePlayer() {
        final int dx = Math.abs(this.x - Actor.player.x);
        final int dy = Math.abs(this.y - Actor.player.y);
        if (dx >= dy) {
            if (dx > 0) {
                if (this.x > Actor.player.x) {
                    this.setState(6, true);
                }
                else {
                    this.setState(7, true);
                }
            }
        }
        else if (dy > 0) {
            if (this.y > Actor.player.y) {
                this.setState(4, true);
            }
            else {
                this.setState(5, true);
            }
        }
    }

    /**
     * Draws relative to the camera's left and top edges and shares update's hide test on mask 80.
     */
    public final void render(final Graphics graphics) {
        if (this.hasFlag(80)) {
            return;
        }
        this.drawAt(graphics, this.x - GameCanvas.cameraLeft, this.y - GameCanvas.cameraTop, this.hasFlag(1), this.hasFlag(2));
    }

    static {
        Actor.FLAG_MIRROR = 1;
        Actor.FLAG_FLIP = 2;
        Actor.FLAG_LOOP = 4;
        Actor.FLAG_PAUSE = 8;
    }
}
