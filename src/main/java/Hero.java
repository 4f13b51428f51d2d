/*
 * Drives the player character of a 3D platform game: movement, jumping, collisions, death,
 * respawn, the level-end sequence and drawing. Each tick process() turns key flags into forces on
 * a RigidBody, calls checkForCollisions() against the enemies, platforms, clouds and bonuses held
 * in Canvas3D's static arrays, then copies the body's position into the static
 * hero_x/hero_y/hero_z and the collision box. render() builds the model matrix from that position,
 * the camera matrix and any death rotation, and picks a posture from the animation flags;
 * renderShadow() draws shadow quads on surfaces below. While m_iWinState is 0, process() skips
 * physics and runs a step-by-step win animation instead. Position, size, lives, checkpoint and
 * win-animation counters are static, so every instance shares them.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

public class Hero {
    /**
     * Size indices, used directly as indexes into SHADOW_STRAFE_BACK, SHADOW_SIZE and Y_OFFSET.
     */
    public static final int SIZE_XL = 0, SIZE_XXL = 1;
    /**
     * Passed to rigidBody.limitSpeed each alive tick in which the hero stands on ice close enough
     * to slide.
     */
    public static final int SLIDING_SPEED_LIMIT = 41;//41

    /**
     * Read by the constructor to size the collision box, so setSize must run before a Hero is
     * built for the new size to take effect.
     */
    public static int currentSize = SIZE_XL;

    /**
     * Distance each shadow vertex is pulled toward the camera, per size; the unit() result is
     * multiplied by this and then divided by 4096.
     */
    public static final int[] SHADOW_STRAFE_BACK = {23, 25};//23
    /**
     * Side of the square area, in world units, that the shadow covers under the hero; halved to
     * build checkArea and to scale texture coordinates.
     */
    public static final int[] SHADOW_SIZE = {26, 38};

    /**
     * The drawn model is lowered by this many units below the physics position, unless
     * Canvas3D.DEBUG_PHISICS is set.
     */
    public static final int[] Y_OFFSET = {15, 24};

    public static int hero_x, hero_y, hero_z;
    /**
     * One frame counter shared by every animation branch in render; each branch adds its own step
     * and wraps to 0 once it passes the action's frame count.
     */
    private static int currentFrame;

    /**
     * Tilt of the model about X; -1024 is the normal value, restored on respawn and reset, and
     * dying turns it toward -2048 by 32 per tick.
     */
    private static int currentAngleX = -1024;
    public static Vector3D LOOK = new Vector3D(0, 0, -1 * 4096);
    public static Vector3D UP = new Vector3D(0, 4096, 0);
    /**
     * Used as the perspective angle in heroLayout.setPerspective.
     */
    public static int PERSPECTIVE = 512;

    /**
     * Allocated once in the constructor, then reset to identity at the start of each render before
     * being recombined.
     */
    private static AffineTrans scaleTrans, heroTrans, heroXTrans, heroYTrans, heroZTrans, heroTransShift;
    private static FigureLayout heroLayout;

    /**
     * Set to -1 at the start of each collision check and to the index of the platform stood on, so
     * -1 means not on a platform this tick.
     */
    public static int currentPlatformIndex;
    /**
     * Only updated when currentPlatformIndex is above 0, so standing on platform 0 never changes
     * it.
     */
    public static int lastPlatformForDebug = -1;

    public boolean bIsFlying;
    private boolean bIsStanding, bIsWalking, bIsJumping, bIsDoubleJumping, bIsDying;
    public boolean m_bIsFrontCollided = true, m_bIsFrontCollidedWithCloud = true;
    public boolean m_bIsOnThePlatform = true;

    public RigidBody rigidBody;
    public CollisionBox collisionBox;

    /**
     * -1 while alive, 0 for the tick a killing enemy touch is found, 1 after process() has set up
     * the death rotations and knockback; back to -1 on falling below -256 or on reset().
     */
    public int m_iDeathState = -1;
    /**
     * -1 during play; each collision check that finds the hero on the last platform, in game state
     * or tutorial stage 6, adds one, so it reaches 0 and process() starts the win sequence, which
     * no longer runs collisions.
     */
    public int m_iWinState = -1;
    /**
     * Hearts add a life; each fall below -256 takes one and reaching exactly 0 ends the game.
     */
    public static int numberOfLives = 0, iBonusesEaten = 0;
    /**
     * Enemy whose touch killed the hero; process() reads its x and z to aim the death rotation and
     * knockback.
     */
    public int killerIndex = -1;

    /**
     * Platform the hero last stood on; not cleared each tick, so a front hit on another platform
     * at the same height can be treated as stepping across onto it.
     */
    public int m_iPlatformCollided = -1;
    private int m_iCloudCollided = -1;

    private boolean bIsSliding;

    /**
     * Targets and starting point for the death turn that render blends between.
     */
    public AffineTrans afterdeathRotation, afterdeathRotation2, beforeDeathCameraMatrix;
    /**
     * 2 when a two-step turn was built, else 1; render blends toward afterdeathRotation2 when
     * above 1.
     */
    public int numberOfAfterDeathMatrix;

    /**
     * Win-sequence state shared across instances: animationState selects the step in process(),
     * angleWin grows toward 2048, gatesCurrentFrame is the gates' opening frame.
     */
    public static int angleWin = 0, animationState = 0, gatesCurrentFrame = 0;

    /**
     * Index of the last checkpoint platform touched; a fall respawns there, or on platform 0 when
     * it is -1.
     */
    public static int currentCheckpoint;
    
    /**
     * Height already risen in the win sequence; the hero and gates stop rising once it reaches
     * 250.
     */
    public int highLimit = 0;

    private void makeJump(int jumpType) {
        // jump_type :
        //      '0' - normal jump
        //      '1' - double jump
        //      '2' - jump from enemy's head
        if (currentSize == SIZE_XL && jumpType == 1)
            return;
        // Bouncing off an enemy uses its own force and counts as an ordinary jump, never a double
        // jump.
        if (jumpType == 2) {
            rigidBody.accumulateForce(0, RigidBody.FORCE_JUMP_FROM_ENEMY_HEAD, 0);
            setJumping();
        } else {
            // Normal and double jumps share FORCE_JUMP; only the state flags and the size check
            // above differ.
            rigidBody.accumulateForce(0, RigidBody.FORCE_JUMP, 0);
            if (jumpType == 0)
                setJumping();
            else
                setDoubleJumping();
        }
    }

    /**
     * Folds the angle, in degrees 0 to 360, into 0 to 90 so the Constants.cos and sin tables can
     * be indexed, then pushes along (-sin, 0, -cos); at 0 that is straight toward -Z. Example: 135
     * gives cos = -cos[45], sin = sin[45]. Angles outside 0 to 360 would index the tables out of
     * range.
     */
    private void moveForward(int GlobalWorldAngle) {
        float cosTheta, sinTheta;

        if (GlobalWorldAngle <= 90) {
            cosTheta = (float) Constants.cos[GlobalWorldAngle];
            sinTheta = (float) Constants.sin[GlobalWorldAngle];
        } else if (90 < GlobalWorldAngle && GlobalWorldAngle <= 180) {
            cosTheta = -(float) Constants.cos[180 - GlobalWorldAngle];
            sinTheta = (float) Constants.sin[180 - GlobalWorldAngle];
        } else if (180 < GlobalWorldAngle && GlobalWorldAngle <= 270) {
            cosTheta = -(float) Constants.cos[GlobalWorldAngle - 180];
            sinTheta = -(float) Constants.sin[GlobalWorldAngle - 180];
        } else {
            cosTheta = (float) Constants.cos[360 - GlobalWorldAngle];
            sinTheta = -(float) Constants.sin[360 - GlobalWorldAngle];
        }

        // Ice uses FORCE_WALK_ON_ICE; the float product is cast to int, which truncates toward
        // zero.
        if (bIsSliding) {
            rigidBody.accumulateForce(
                    (int) (-sinTheta * RigidBody.FORCE_WALK_ON_ICE),
                    0,
                    (int) (-cosTheta * RigidBody.FORCE_WALK_ON_ICE));
        } else {
            rigidBody.accumulateForce(
                    (int) (-sinTheta * RigidBody.FORCE_WALK),
                    0,
                    (int) (-cosTheta * RigidBody.FORCE_WALK));
        }
    }

    /**
     * Same quadrant folding as moveForward, with the force reversed to (sin, 0, cos).
     */
    private void moveBackward(int GlobalWorldAngle) {
        float cosTheta, sinTheta;

        if (GlobalWorldAngle <= 90) {
            cosTheta = (float) Constants.cos[GlobalWorldAngle];
            sinTheta = (float) Constants.sin[GlobalWorldAngle];
        } else if (90 < GlobalWorldAngle && GlobalWorldAngle <= 180) {
            cosTheta = -(float) Constants.cos[180 - GlobalWorldAngle];
            sinTheta = (float) Constants.sin[180 - GlobalWorldAngle];
        } else if (180 < GlobalWorldAngle && GlobalWorldAngle <= 270) {
            cosTheta = -(float) Constants.cos[GlobalWorldAngle - 180];
            sinTheta = -(float) Constants.sin[GlobalWorldAngle - 180];
        } else {
            cosTheta = (float) Constants.cos[360 - GlobalWorldAngle];
            sinTheta = -(float) Constants.sin[360 - GlobalWorldAngle];
        }

        if (bIsSliding) {
            rigidBody.accumulateForce(
                    (int) (sinTheta * RigidBody.FORCE_WALK_ON_ICE),
                    0,
                    (int) (cosTheta * RigidBody.FORCE_WALK_ON_ICE));
        } else {
            rigidBody.accumulateForce(
                    (int) (sinTheta * RigidBody.FORCE_WALK),
                    0,
                    (int) (cosTheta * RigidBody.FORCE_WALK));
        }
    }

    /**
     * Same quadrant folding, pushing along (-cos, 0, sin), a quarter turn from the forward
     * direction.
     */
    private void straifLeft(int GlobalWorldAngle) {
        float cosTheta, sinTheta;

        if (GlobalWorldAngle <= 90) {
            cosTheta = (float) Constants.cos[GlobalWorldAngle];
            sinTheta = (float) Constants.sin[GlobalWorldAngle];
        } else if (90 < GlobalWorldAngle && GlobalWorldAngle <= 180) {
            cosTheta = -(float) Constants.cos[180 - GlobalWorldAngle];
            sinTheta = (float) Constants.sin[180 - GlobalWorldAngle];
        } else if (180 < GlobalWorldAngle && GlobalWorldAngle <= 270) {
            cosTheta = -(float) Constants.cos[GlobalWorldAngle - 180];
            sinTheta = -(float) Constants.sin[GlobalWorldAngle - 180];
        } else {
            cosTheta = (float) Constants.cos[360 - GlobalWorldAngle];
            sinTheta = -(float) Constants.sin[360 - GlobalWorldAngle];
        }

        if (bIsSliding) {
            rigidBody.accumulateForce(
                    (int) (-cosTheta * RigidBody.FORCE_WALK_ON_ICE),
                    0,
                    (int) (sinTheta * RigidBody.FORCE_WALK_ON_ICE));
        } else {
            rigidBody.accumulateForce(
                    (int) (-cosTheta * RigidBody.FORCE_WALK),
                    0,
                    (int) (sinTheta * RigidBody.FORCE_WALK));
        }
    }

    /**
     * Same quadrant folding, pushing along (cos, 0, -sin), opposite to straifLeft.
     */
    private void straifRight(int GlobalWorldAngle) {
        float cosTheta, sinTheta;

        if (GlobalWorldAngle <= 90) {
            cosTheta = (float) Constants.cos[GlobalWorldAngle];
            sinTheta = (float) Constants.sin[GlobalWorldAngle];
        } else if (90 < GlobalWorldAngle && GlobalWorldAngle <= 180) {
            cosTheta = -(float) Constants.cos[180 - GlobalWorldAngle];
            sinTheta = (float) Constants.sin[180 - GlobalWorldAngle];
        } else if (180 < GlobalWorldAngle && GlobalWorldAngle <= 270) {
            cosTheta = -(float) Constants.cos[GlobalWorldAngle - 180];
            sinTheta = -(float) Constants.sin[GlobalWorldAngle - 180];
        } else {
            cosTheta = (float) Constants.cos[360 - GlobalWorldAngle];
            sinTheta = -(float) Constants.sin[360 - GlobalWorldAngle];
        }

        if (bIsSliding) {
            rigidBody.accumulateForce(
                    (int) (cosTheta * RigidBody.FORCE_WALK_ON_ICE),
                    0,
                    (int) (-sinTheta * RigidBody.FORCE_WALK_ON_ICE));
        } else {
            rigidBody.accumulateForce(
                    (int) (cosTheta * RigidBody.FORCE_WALK),
                    0,
                    (int) (-sinTheta * RigidBody.FORCE_WALK));
        }
    }

    /**
     * The position is written to the static fields, so building a new Hero moves the one shared
     * position.
     */
    public Hero(int x, int y, int z) {
        hero_x = x;
        hero_y = y;
        hero_z = z;

        // Box dimensions depend on currentSize; any value other than the two size constants leaves
        // collisionBox null.
        switch (currentSize) {
            case SIZE_XL:
                collisionBox = new CollisionBox(hero_x, hero_y, hero_z, 22, 22, 60);
                break;
            case SIZE_XXL:
                collisionBox = new CollisionBox(hero_x, hero_y, hero_z, 30, 30, 76);
                break;
        }

        rigidBody = new RigidBody(hero_x, hero_y, hero_z);

        bIsStanding = true;
        bIsWalking = false;
        bIsJumping = false;
        bIsDying = false;

        m_bIsOnThePlatform = false;

        heroXTrans = new AffineTrans();
        heroYTrans = new AffineTrans();
        heroZTrans = new AffineTrans();
        heroTrans = new AffineTrans();
        heroTransShift = new AffineTrans();
        scaleTrans = new AffineTrans();

        afterdeathRotation = new AffineTrans();
        afterdeathRotation2 = new AffineTrans();

        beforeDeathCameraMatrix = new AffineTrans();

        scaleTrans.setIdentity();
        // Uniform scale applied last in render, after the rotations and translation.
        scaleTrans.m00 = scaleTrans.m11 = scaleTrans.m22 = (int) (3.0f * 1024);

        heroLayout = new FigureLayout();
        heroLayout.setPerspective(1, 4096, PERSPECTIVE);
        // Projects figures around the screen centre.
        heroLayout.setCenter(Canvas3D.SCREEN_WIDTH / 2, Canvas3D.SCREEN_HEIGHT / 2);
    }

    /**
     * Clears the per-tick flags first so they describe only this tick's contacts, then tests
     * enemies, platforms, clouds and bonuses in that order. A result of 0 from isBoxesCollided
     * means overlap; any other value is stored on the object and, on the next overlapping tick,
     * decides how the contact is treated.
     */
    public void checkForCollisions() {
        int collisionResult;
        bIsSliding = false;
        currentPlatformIndex = -1;

        m_bIsFrontCollidedWithCloud = false;

        m_bIsOnThePlatform = false;
        m_bIsFrontCollided = false;

        if (m_iDeathState == -1) {
            for (int i = 0; i < Canvas3D.enemies.length; i++) {
                if (Canvas3D.enemies[i].isAlive) {
                    collisionResult = CollisionBox.isBoxesCollided(collisionBox, Canvas3D.enemies[i].collisionBox);
                    // The approach kind recorded before the overlap decides the outcome: 2 kills
                    // the enemy and bounces the hero, any other value kills the hero.
                    if (collisionResult == 0) {
                        if (Canvas3D.enemies[i].typeOfCollision != 2) {
                            m_iDeathState = 0;
                            bIsDying = true;
                            killerIndex = i;
                            // Returning here skips platforms, clouds and bonuses for this tick,
                            // leaving all their flags cleared.
                            return;
                        } else {
                            Canvas3D.collectedEnemies[Canvas3D.enemies[i].iType]++;
                            Canvas3D.enemies[i].die();
                            // Falling is stopped before the bounce force is accumulated.
                            rigidBody.preventFromFalling();
                            makeJump(2);
                        }
                    } else {
                        Canvas3D.enemies[i].typeOfCollision = collisionResult;
                    }
                }
            }
        }

        for (int i = 0; i < Canvas3D.platforms.length; i++) {
            collisionResult = CollisionBox.isBoxesCollided(collisionBox, Canvas3D.platforms[i].objectBox);
            if (collisionResult == 0) {
                // 2 is treated as landing on top; 1 and 3 as a side hit.
                switch (Canvas3D.platforms[i].iTypeOfCollision) {
                case 2:
                    m_iPlatformCollided = i;
                    m_bIsOnThePlatform = true;
                    Canvas3D.platforms[i].bHeroOnMe = true;

                    if (Canvas3D.platforms[i].isCheckpoint())
                         currentCheckpoint = i;

                    currentPlatformIndex = i;
                    if (Canvas3D.platforms[i].isIce)
                         if (collisionBox.getDistTo(Canvas3D.platforms[i].objectBox) <= 2312)// Make a hero slide.
                              bIsSliding = true;

                    // The last platform in the array is the goal.
                    if (i == Canvas3D.platforms.length - 1)
                        if ((Canvas3D.gameState == Canvas3D.GAME_STATE_GAME) || ((Canvas3D.gameState == Canvas3D.GAME_STATE_TUTORIAL) && (Canvas3D.tutorialStage == 6)))
                            m_iWinState++;
                    break;
                case 1:
                case 3:
                    m_bIsFrontCollided = true;
                    // A side hit on a platform level with the one already stood on is turned into
                    // a landing: the standing mark moves to the new platform and the side hit is
                    // cancelled.
                    if (m_iPlatformCollided >= 0)
                        if (Canvas3D.platforms[m_iPlatformCollided].getY() == Canvas3D.platforms[i].getY())
                            if (Canvas3D.platforms[m_iPlatformCollided].bHeroOnMe) {
                                m_bIsFrontCollided = false;
                                m_bIsOnThePlatform = true;
                                Canvas3D.platforms[m_iPlatformCollided].bHeroOnMe = false;
                                m_iPlatformCollided = i;
                                Canvas3D.platforms[i].bHeroOnMe = true;

                                if (Canvas3D.platforms[i].isCheckpoint())
                                     currentCheckpoint = i;

                                currentPlatformIndex = i;
                                 if (Canvas3D.platforms[i].isIce)
                                     if (collisionBox.getDistTo(Canvas3D.platforms[i].objectBox) <= 2312)// Make a hero slide.
                                         bIsSliding = true;

                                if (i == Canvas3D.platforms.length - 1)
                                    if ((Canvas3D.gameState == Canvas3D.GAME_STATE_GAME) || ((Canvas3D.gameState == Canvas3D.GAME_STATE_TUTORIAL) && (Canvas3D.tutorialStage == 6)))
                                        m_iWinState++;
                            }
                    break;
                }
            } else {
                // Remembers how the hero approaches this platform for when the boxes next overlap,
                // and clears its standing mark.
                Canvas3D.platforms[i].iTypeOfCollision = collisionResult;
                Canvas3D.platforms[i].bHeroOnMe = false;
            }
        }

        for (int i = 0; i < Canvas3D.clouds.length; i++) {
            collisionResult = CollisionBox.isBoxesCollided(collisionBox, Canvas3D.clouds[i].objectBox);
            if (collisionResult == 0) {
                switch (Canvas3D.clouds[i].iTypeOfCollision) {
                case 2:
                    m_iCloudCollided = i;
                    m_bIsOnThePlatform = true;
                    Canvas3D.clouds[i].bHeroOnMe = true;
                    break;
                case 1:
                case 3:
                    // Both flags are set, so process() replaces the hero's force with this cloud's
                    // velocity and the cloud carries the hero along.
                    m_bIsFrontCollidedWithCloud = true;
                    m_bIsFrontCollided = true;
                    m_iCloudCollided = i;
                    break;
                }
            } else {
                Canvas3D.clouds[i].iTypeOfCollision = collisionResult;
                Canvas3D.clouds[i].bHeroOnMe = false;
            }
        }

        // Bonuses are only picked up while alive; eaten ones are skipped so each counts once.
        if (m_iDeathState == -1) {
            for (int i = 0; i < Canvas3D.bonuses.length; i++) {
                if (Canvas3D.bonuses[i].isEaten())
                    continue;
                if (CollisionBox.isBoxesCollided(collisionBox, Canvas3D.bonuses[i].objectBox) == 0) {
                    Canvas3D.bonuses[i].eat();
                    // Hearts add a life; every other type raises iBonusesEaten. Both count toward
                    // collectedBonuses and score.
                    if (Canvas3D.bonuses[i].iType == Bonus.BONUS_TYPE_HEART) {
                        numberOfLives++;
                    } else {
                        iBonusesEaten++;
                    }
                    Canvas3D.collectedBonuses[Canvas3D.bonuses[i].iType]++;
                    Canvas3D.collectedScores += Bonus.BONUS_SCORES[Canvas3D.bonuses[i].iType];
                }
            }
        }
    }

    /**
     * getBottomCoords fills four corner vertices, 12 ints, of the part of the surface below
     * checkArea and returns false when nothing is there, in which case nothing is drawn.
     */
    private void drawPieceOfShadow(CollisionBox box, Graphics3D g3d, int[] vertexes, int[] checkArea) {
        int[] texCoords = new int[8];
        final int textSize = 64;
        int curHalfLength = (SHADOW_SIZE[currentSize] / 2);
        int curHalfHeight = (SHADOW_SIZE[currentSize] / 2);

        Effect3D effect = new Effect3D();
        effect.setShadingType(0);
        effect.setTransparency(true);

        final int command = 0x4003030;

        if (box.getBottomCoords(checkArea, vertexes)) {
            // Texture coordinates come from each corner's offset from checkArea's minimum X and Z,
            // scaled to 64 texels across the shadow size. Vertices 0 and 2 are opposite corners.
            // Example: SIZE_XL, half size 13, vertex 13 units past checkArea[0] gives 13*64/13/2 =
            // 32, the middle of the texture.
            texCoords[0] = texCoords[6] = (((vertexes[0] - checkArea[0])) * textSize) / curHalfLength / 2;
            texCoords[1] = texCoords[3] = (((vertexes[2] - checkArea[1])) * textSize) / curHalfHeight / 2;
            texCoords[2] = texCoords[4] = (((vertexes[6] - checkArea[0])) * textSize) / curHalfLength / 2;
            texCoords[5] = texCoords[7] = (((vertexes[8] - checkArea[1])) * textSize) / curHalfHeight / 2;

            Vector3D offsetVector = new Vector3D();

            // Each vertex moves SHADOW_STRAFE_BACK units toward the camera, lifting the quad off
            // the surface as seen from the view.
            for (int i = 0; i < vertexes.length; i += 3) {
                offsetVector.x = Canvas3D.cameraPosition.x - vertexes[i];
                offsetVector.y = Canvas3D.cameraPosition.y - vertexes[i + 1];
                offsetVector.z = Canvas3D.cameraPosition.z - vertexes[i + 2];

                offsetVector.unit();

                offsetVector.x *= SHADOW_STRAFE_BACK[currentSize];
                offsetVector.y *= SHADOW_STRAFE_BACK[currentSize];
                offsetVector.z *= SHADOW_STRAFE_BACK[currentSize];

                vertexes[i] += offsetVector.x / 4096;
                vertexes[i + 1] += offsetVector.y / 4096;
                vertexes[i + 2] += offsetVector.z / 4096;
            }

            g3d.renderPrimitives(RM.allTextures[RM.TEXTURE_SHADOW], 0, 0, heroLayout, effect, command, 1, vertexes, texCoords, texCoords, texCoords);
        }
    }

    public boolean isDoubleJumping() {
        return bIsDoubleJumping;
    }

    public boolean isJumping() {
        return bIsJumping;
    }

    public boolean isStanding() {
        return bIsStanding;
    }

    public boolean isWalking() {
        return bIsWalking;
    }

    /**
     * Keeps the static position, the rigid body and the collision box together; moving only one
     * would make physics and collisions disagree.
     */
    public void moveTo(int x, int y, int z) {
        hero_x = x;
        hero_y = y;
        hero_z = z;

        rigidBody.moveTo(x, y, z);
        collisionBox.moveTo(x, y, z);
    }

    /**
     * When m_iWinState is 0 the whole tick is spent on the win sequence and returns early.
     * Otherwise the tick runs collisions, death setup, key forces, gravity, integration, speed
     * limiting and then the respawn check.
     */
    public void process(boolean processKeyboard) {
        int GlobalWorldAngle;

        if (m_iWinState == 0) {
            resetFlags();
            bIsFlying = true;
            switch (animationState) {
            case 0:
                // In every win step before step 3, the hero drifts 2 units per tick toward the
                // gates' X.
                if (hero_x < Canvas3D.gates.getX())
                    hero_x += 2;
                else if (hero_x > Canvas3D.gates.getX())
                    hero_x -= 2;
                // Turns rotationAngle toward 2048 with steps that shrink as it nears: 64 outside
                // 1984..2112, then 32, 16 and 8. Example: 1900 goes to 1964, then 2028, then 2044,
                // and from there, inside 2040..2056, the next tick advances to step 1.
                if (Canvas3D.rotationAngle >= 1984 && Canvas3D.rotationAngle <= 2112)
                    if (Canvas3D.rotationAngle >= 2016 && Canvas3D.rotationAngle <= 2080)
                        if (Canvas3D.rotationAngle >= 2032 && Canvas3D.rotationAngle <= 2064)
                            if (Canvas3D.rotationAngle >= 2040 && Canvas3D.rotationAngle <= 2056)
                                animationState++;
                            else
                                Canvas3D.rotationAngle += (Canvas3D.rotationAngle < 2048 ? 8 : -8);
                        else
                            Canvas3D.rotationAngle += (Canvas3D.rotationAngle < 2048 ? 16 : -16);
                    else
                        Canvas3D.rotationAngle += (Canvas3D.rotationAngle < 2048 ? 32 : -32);
                else
                    Canvas3D.rotationAngle += (Canvas3D.rotationAngle < 2048 ? 64 : -64);
                    // Runs on every tick of step 0, whichever rotation branch was taken: the hero
                    // rises 10 and the gates 13 per tick until highLimit reaches 250.
                    if (highLimit < 250) {
                        highLimit += 10;
                        hero_y += 10;
                        this.rigidBody.moveTo(hero_x, hero_y, hero_z);
                        Canvas3D.gates.moveBy(0, 13, 0);
                    }
                break;
            case 1:
                if (hero_x < Canvas3D.gates.getX())
                    hero_x += 2;
                else if (hero_x > Canvas3D.gates.getX())
                    hero_x -= 2;
                if (highLimit < 250) {
                    highLimit += 10;
                    hero_y += 10;
                    this.rigidBody.moveTo(hero_x, hero_y, hero_z);
                    Canvas3D.gates.moveBy(0, 13, 0);
                } else {
                    animationState++;
                }
                // angleWin moves in steps of 48 and can pass 1024, since 22 steps give 1056.
                if (angleWin < 1024)
                    angleWin += 48;
                break;
            case 2:
                if (hero_x < Canvas3D.gates.getX())
                    hero_x += 2;
                else if (hero_x > Canvas3D.gates.getX())
                    hero_x -= 2;
                if (angleWin < 1024)
                    angleWin += 48;
                else
                    animationState++;
                if (Canvas3D.CAMERA_ANGLE>20)
                    Canvas3D.CAMERA_ANGLE--;
                break;
            case 3:
                if (Canvas3D.CAMERA_ANGLE > 20)
                    Canvas3D.CAMERA_ANGLE--;
                else
                    animationState++;
                if (Canvas3D.CAMERA_DISTANCE < 512)
                    Canvas3D.CAMERA_DISTANCE += 10;
                break;
            case 4:
                if (angleWin < 2048)
                    angleWin += 32;
                if (Canvas3D.CAMERA_DISTANCE < 512)
                    Canvas3D.CAMERA_DISTANCE += 10;
                else
                    animationState++;
                break;
            case 5:
                if (angleWin < 2048)
                    angleWin += 16;
                // The gates open over about 32 ticks, each adding 1/32 of the action's frame
                // count.
                gatesCurrentFrame += RM.allActions[RM.ACTION_GATES_OPEN].getNumFrames(0) / 32;
                if (gatesCurrentFrame > RM.allActions[RM.ACTION_GATES_OPEN].getNumFrames(0))
                    animationState++;
                RM.allFigures[RM.FIGURE_GATES].setPosture(RM.allActions[RM.ACTION_GATES_OPEN], 0, gatesCurrentFrame);
                break;
            case 6:
                if (angleWin < 2048)
                    angleWin += 8;
                if (Canvas3D.CAMERA_DISTANCE > 320)
                    Canvas3D.CAMERA_DISTANCE -= 4;
                if (hero_z < Canvas3D.gates.getZ() + 100)
                    hero_z += 8;
                // Step 6 ends only when the spin has reached 2048 and the hero has walked 100
                // units past the gates' Z.
                if (angleWin >= 2048 && hero_z >= Canvas3D.gates.getZ() + 100)
                    animationState++;
                break;
            // Clears the sequence state so it can run again, then leaves the tutorial for the
            // intro or a game level for the statistics screen.
            case 7:
                animationState = 0;
                m_iWinState = -1;
                angleWin = 0;
                gatesCurrentFrame = 0;
                resetFlags();
                switch (Canvas3D.gameState) {
                case Canvas3D.GAME_STATE_TUTORIAL:
                    Canvas3D.gameState = Canvas3D.GAME_STATE_INTRO;
                    collisionBox.moveTo(hero_x, hero_y, hero_z);
                    return;
                case Canvas3D.GAME_STATE_GAME:
                case Canvas3D.GAME_STATE_FINAL_FIGHT:
                    DanD.stopSound();
                    Canvas3D.gameState = Canvas3D.GAME_STATE_STATISTICS;
                    Canvas3D.lstTime = System.currentTimeMillis();
                    Canvas3D.lstTime2 = Canvas3D.lstTime + 100;
                    Canvas3D.isShowedAllBonuses = false;
                    collisionBox.moveTo(hero_x, hero_y, hero_z);
                    return;
                }
                collisionBox.moveTo(hero_x, hero_y, hero_z);
                return;
            }
            collisionBox.moveTo(hero_x, hero_y, hero_z);
            return;
        }

        checkForCollisions();

        // Recorded only for indices above 0.
        if (currentPlatformIndex > 0)
            lastPlatformForDebug = currentPlatformIndex;

        // Runs once per death, on the tick after the killing touch. vector points from the killer
        // to the hero in the XZ plane; dragonDir is the model's facing, rotated by the same
        // rotationAngle + 2048 that render uses.
        if (m_iDeathState == 0) {
            Vector3D vector = new Vector3D(hero_x - Canvas3D.enemies[killerIndex].x, 0, hero_z - Canvas3D.enemies[killerIndex].z);
            Vector3D dragonDir = new Vector3D(0, 0, 4096);
            AffineTrans currentRotationY = new AffineTrans();

            currentRotationY.rotationY(Canvas3D.rotationAngle + 2048);
            dragonDir = currentRotationY.transPoint(dragonDir);

            // Negated dot product; below zero when the facing lies within 90 degrees of the
            // killer-to-hero direction.
            int scalValue = -dragonDir.x * vector.x - dragonDir.y * vector.y - dragonDir.z * vector.z;

            if (scalValue < 0) {
                afterdeathRotation.setIdentity();
                afterdeathRotation.lookAt(new Vector3D(0, 0, 0),
                        new Vector3D(vector.getX(), 0, -vector.getZ()),
                        new Vector3D(0, -1, 0));

                // middleDir and dragonDir are both unit vectors at the library's scale, so their
                // sum points halfway between the reversed vector and the facing, giving the first
                // stage of a two-step turn.
                Vector3D middleDir = new Vector3D(-vector.x, 0, -vector.z);

                middleDir.unit();
                dragonDir.unit();

                middleDir.x += dragonDir.x;
                middleDir.z += dragonDir.z;

                afterdeathRotation2.setIdentity();
                afterdeathRotation2.lookAt(new Vector3D(0, 0, 0),
                        new Vector3D(-middleDir.x, 0, middleDir.z),
                        new Vector3D(0, -1, 0));

                numberOfAfterDeathMatrix = 2;
            } else {
                afterdeathRotation.setIdentity();
                afterdeathRotation.lookAt(new Vector3D(0, 0, 0),
                        new Vector3D(vector.getX(), 0, -vector.getZ()),
                        new Vector3D(0, -1, 0));
                numberOfAfterDeathMatrix = 1;
            }

            // Records the yaw held at the moment of death; render blends from it to the target
            // rotation, and the blend clock restarts from 0 here.
            beforeDeathCameraMatrix.setIdentity();
            beforeDeathCameraMatrix.rotationY(Canvas3D.rotationAngle);

            Canvas3D.currentAfterDeatCameraRotationTime = 0;

            // Knockback: the horizontal direction is scaled to length 20 and 20 is added upward.
            // Example: a vector of (300, 0, 400) gives roughly (12, 20, 16).
            vector.unit();
            vector.x = vector.x * 20 / 4096;
            vector.z = vector.z * 20 / 4096;
            vector.y = 20;

            this.rigidBody.accumulateForce(vector.x, vector.y, vector.z);

            // Moves to state 1 so this setup is not repeated.
            m_iDeathState++;
            bIsDying = true;
        }

        if (m_iDeathState == 1) {
            if (currentAngleX > -2048)
                currentAngleX -= 32;
        }

        // A side hit cancels all accumulated forces, or for a cloud replaces them with the cloud's
        // direction times speed.
        if (m_bIsFrontCollided) {
            if (m_bIsFrontCollidedWithCloud) {
                this.rigidBody.setForce(Canvas3D.clouds[m_iCloudCollided].xSpeedDirection * Canvas3D.clouds[m_iCloudCollided].speedValue,
                                        Canvas3D.clouds[m_iCloudCollided].ySpeedDirection * Canvas3D.clouds[m_iCloudCollided].speedValue,
                                        Canvas3D.clouds[m_iCloudCollided].zSpeedDirection * Canvas3D.clouds[m_iCloudCollided].speedValue);
            } else {
                this.rigidBody.setForce(0, 0, 0);
            }
        }

        if (m_bIsOnThePlatform) {
            this.rigidBody.preventFromFalling();
            setStanding();
        }

        // Converts rotationAngle to degrees for the move methods: 4096 / 11.37 is about 360.2, so
        // 0..4095 maps to 0..360, and 2048 gives 180.
        GlobalWorldAngle = (int) (Canvas3D.rotationAngle / 11.37);

        if (processKeyboard) {
            // Forward and back respond even while dying; strafing only responds while alive. All
            // movement is blocked during a side hit.
            if (Keyboard.KeyUp && (!m_bIsFrontCollided)) {
                moveForward(GlobalWorldAngle);
                setWalking();
            }

            if (Keyboard.KeyDown && (!m_bIsFrontCollided)) {
                moveBackward(GlobalWorldAngle);
                setWalking();
            }

            if (m_iDeathState == -1) {
                if (Keyboard.KeyUpLeft && (!m_bIsFrontCollided)) {
                    straifLeft(GlobalWorldAngle);
                    setWalking();
                }

                if (Keyboard.KeyUpRight && (!m_bIsFrontCollided)) {
                    straifRight(GlobalWorldAngle);
                    setWalking();
                }
            }

            if (Keyboard.KeyFire) {
                // A jump starts from a platform; in the air it is only allowed when the vertical
                // speed is exactly 1 or -1, and it then becomes a double jump, which makeJump
                // ignores at SIZE_XL.
                if ((m_bIsOnThePlatform) || ((Math.abs(this.rigidBody.getVelocityY()) == 1)))
                    makeJump(m_bIsOnThePlatform ? 0 : 1);
            }

            if (Keyboard.KeyDownRight) {
                // The fireball is only available on level 14 and only when it reports ready.
                if ((Canvas3D.iCurrentLevel == 14) && (Canvas3D.fireball.isReady())) {
                    Canvas3D.fireball.launch(GlobalWorldAngle);
                }
            }
        }

        // Gravity is only added while airborne, because standing already stopped falling above.
        if (!m_bIsOnThePlatform)
            this.rigidBody.accumulateForce(0, RigidBody.FORCE_GRAVITATION, 0);

        this.rigidBody.applyForces();

        // While alive, ice keeps horizontal momentum up to SLIDING_SPEED_LIMIT; otherwise
        // horizontal velocity is zeroed each tick, so walking stops as soon as keys are released.
        // During death it is kept, so the knockback carries the hero.
        if (m_iDeathState == -1) {
            if (bIsSliding) {
                this.rigidBody.limitSpeed(SLIDING_SPEED_LIMIT);
            } else 
                this.rigidBody.velocityX = this.rigidBody.velocityZ = 0;
        }
        hero_x = this.rigidBody.getX();
        hero_y = this.rigidBody.getY();
        hero_z = this.rigidBody.getZ();

        collisionBox.moveTo(hero_x, hero_y, hero_z);

        // Falling below -256 is a lost life: the hero respawns 100 units above the checkpoint
        // platform, or above platform 0, and all bonuses, platforms, clouds and enemies are reset.
        if (hero_y < -256) {
            m_iDeathState = -1;
            currentAngleX = -1024;

            if (currentCheckpoint == -1) {
                moveTo(Canvas3D.platforms[0].getX(), Canvas3D.platforms[0].getY() + 100, Canvas3D.platforms[0].getZ());
                Canvas3D.resetCamera(2048);
            } else {
                moveTo(Canvas3D.platforms[currentCheckpoint].getX(), Canvas3D.platforms[currentCheckpoint].getY() + 100, Canvas3D.platforms[currentCheckpoint].getZ());
                Canvas3D.resetCamera(Canvas3D.platforms[currentCheckpoint].checkpointAngle);
            }

            Bonus.resetAll();
            Platform.resetAll();
            Cloud.resetAll();
            Enemy.resetAll();

            // At zero lives the game ends: the hero's position and the camera are reset, and the
            // level score is added to the total.
            if (--numberOfLives == 0) {
                iBonusesEaten = 0;

                hero_x = 0;
                hero_y = 0;
                hero_z = 0;

                Canvas3D.CAMERA_ANGLE = 40;
                Canvas3D.CAMERA_DISTANCE = 220;

                Canvas3D.scores += Canvas3D.collectedScores;
                // Takes the first slot whose score is not above the new total, so on a tie the new
                // score goes above the old one. Example: [500, 300, 100] with 300 becomes [500,
                // 300, 300], with the new entry at index 1 and 100 dropped. A qualifying score
                // goes to name input; otherwise the game returns to the intro.
                for (int i = 0; i < Canvas3D.iHiscores.length; i++) {
                    if (Canvas3D.scores >= Canvas3D.iHiscores[i]) {
                        int j;
                        // shift lower entries down to make room for the new score
                        for (j = Canvas3D.iHiscores.length - 1; j > i; --j) {
                            Canvas3D.iHiscores[j] = Canvas3D.iHiscores[j - 1];
                            Canvas3D.strHiscores[j] = Canvas3D.strHiscores[j - 1];
                        }
                        Canvas3D.iHiscores[i] = Canvas3D.scores;
                        Canvas3D.currentHiscoresIndex = i;

                        DanD.canvas.prepareInputname();
                        RM.unloadFinal();
                        Canvas3D.gameState = Canvas3D.GAME_STATE_INPUTNAME;
                        return;
                    }
                }
                RM.unloadFinal();
                Canvas3D.gameState = Canvas3D.GAME_STATE_INTRO;
            }
        }
    }

    /**
     * Model matrix is camera * translation * yaw * tilt * scale, so the figure is scaled first,
     * then tilted about X, turned about Y, placed and viewed.
     */
    public void render(Graphics3D g3d, boolean bDrawCounters) {
        heroXTrans.setIdentity();
        heroYTrans.setIdentity();
        heroZTrans.setIdentity();
        heroTrans.setIdentity();
        heroTransShift.setIdentity();

        heroTransShift.m03 = hero_x;
        // The physics position sits Y_OFFSET above the drawn model, unless physics debugging is
        // on.
        heroTransShift.m13 = hero_y - (Canvas3D.DEBUG_PHISICS ? 0 : Y_OFFSET[currentSize]);
        heroTransShift.m23 = hero_z;

        heroXTrans.rotationX(currentAngleX);
        heroYTrans.rotationY(Canvas3D.rotationAngle + 2048);
        heroZTrans.rotationZ(0);

        // After death the yaw is replaced. Until the tick count is reached, each of the 12 matrix
        // entries is blended linearly from the pre-death yaw, turned by 2048, to the target.
        // Example with 10 ticks at tick 3: entry = (start*7 + target*3) / 10. After that the
        // target is used as is.
        if (m_iDeathState != -1) {
            if (Canvas3D.currentAfterDeatCameraRotationTime < Canvas3D.AFTER_DEATH_DRAGON_ROTATION_IN_TICKS) {
                AffineTrans temp = new AffineTrans();
                int temp1[] = new int[12], temp2[] = new int[12];

                temp.setRotationY(2048);
                temp.mul(beforeDeathCameraMatrix, temp);

                temp.get(temp1);
                if (numberOfAfterDeathMatrix > 1) {
                    afterdeathRotation2.get(temp2);
                } else {
                    afterdeathRotation.get(temp2);
                }

                for (int i = 0; i < 12; i++) {
                    temp1[i] *= Canvas3D.AFTER_DEATH_DRAGON_ROTATION_IN_TICKS - Canvas3D.currentAfterDeatCameraRotationTime;
                    temp1[i] += temp2[i] * Canvas3D.currentAfterDeatCameraRotationTime;
                    temp1[i] /= Canvas3D.AFTER_DEATH_DRAGON_ROTATION_IN_TICKS;
                }

                heroYTrans.set(temp1);
            } else {
                heroYTrans.set(afterdeathRotation);
            }
        }

        heroYTrans.mul(heroXTrans);
        heroZTrans.mul(heroTransShift, heroYTrans);
        heroTrans.mul(Canvas3D.cameraMatrix, heroZTrans);
        heroTrans.mul(scaleTrans);

        heroLayout.setAffineTrans(heroTrans);

        int currentModel = 0;
        int currentWalk = 0;
        int currentJump = 0;
        int currentFly = 0;

        // The small model has no separate fly action and reuses its jump action for flying.
        if (currentSize == SIZE_XL) {
            currentModel = RM.FIGURE_SMALL_DRAGON; currentWalk = RM.ACTION_SMALL_DRAGON_WALK; currentJump = RM.ACTION_SMALL_DRAGON_JUMP; currentFly = RM.ACTION_SMALL_DRAGON_JUMP;
        } else if (currentSize == SIZE_XXL) {
            currentModel = RM.FIGURE_DRAGON; currentWalk = RM.ACTION_DRAGON_WALK; currentJump = RM.ACTION_DRAGON_JUMP; currentFly = RM.ACTION_DRAGON_FLY;
        }

        // Posture branches run in order and a later one overrides an earlier one; flying is
        // checked last and wins.
        if (bIsStanding) {
            if (currentSize == SIZE_XL) {
                RM.allFigures[currentModel].setPosture(RM.allActions[currentWalk], 0, 0);
            } else {
                // The large model stands on the frame a quarter of the way into its walk cycle.
                RM.allFigures[currentModel].setPosture(RM.allActions[currentWalk], 0, RM.allActions[currentWalk].getNumFrames(0) / 4);
            }
        }

        // Walking on ground steps 1/5 of the walk cycle per frame; walking in the air plays the
        // jump action at 1/15.
        if (bIsWalking && m_bIsOnThePlatform) {
            currentFrame += RM.allActions[currentWalk].getNumFrames(0) / 5;
            if (currentFrame > RM.allActions[currentWalk].getNumFrames(0)) {
                currentFrame = 0;
            }
            RM.allFigures[currentModel].setPosture(RM.allActions[currentWalk], 0, currentFrame);
        } else
        if (bIsWalking && !m_bIsOnThePlatform) {
            currentFrame += RM.allActions[currentJump].getNumFrames(0) / 15;
            if (currentFrame > RM.allActions[currentJump].getNumFrames(0)) {
                currentFrame = 0;
            }
            RM.allFigures[currentModel].setPosture(RM.allActions[currentJump], 0, currentFrame);
        }

        // The win sequence plays the jump action whatever the flags say, unless the flying branch
        // below overrides it.
        if (bIsJumping || m_iWinState != -1) {
            currentFrame += RM.allActions[currentJump].getNumFrames(0) / 15;
            if (currentFrame > RM.allActions[currentJump].getNumFrames(0)) {
                currentFrame = 0;
            }
            RM.allFigures[currentModel].setPosture(RM.allActions[currentJump], 0, currentFrame);
        }

        if (bIsDying) {
            // Dying replays the walk cycle slowly, at 1/32 of its frames per step.
            currentFrame += RM.allActions[currentWalk].getNumFrames(0) / 32;
            if (currentFrame > RM.allActions[currentWalk].getNumFrames(0)) {
                currentFrame = 0;
            }
            RM.allFigures[currentModel].setPosture(RM.allActions[currentWalk], 0, currentFrame);
        }

        if (bIsFlying) {
            currentFrame += RM.allActions[currentFly].getNumFrames(0) / 15;
            if (currentFrame > RM.allActions[currentFly].getNumFrames(0)) {
                currentFrame = 0;
            }
            RM.allFigures[currentModel].setPosture(RM.allActions[currentFly], 0, currentFrame);
        }

        if (!Canvas3D.DEBUG_PHISICS)
             g3d.renderFigure(RM.allFigures[currentModel], 0, 0, heroLayout, Canvas3D.effect);
        // The collision box is drawn with translation only, without rotation or scale, so it shows
        // the physics box at its true position.
        heroTrans.mul(Canvas3D.cameraMatrix, heroTransShift);
        heroLayout.setAffineTrans(heroTrans);
        collisionBox.renderBox(g3d, heroLayout);
    }

    public void renderCounters(Graphics3D g3d, Graphics g) {
        // Map bar across the bottom, score right-aligned 7 pixels from the right edge, heart icon
        // and life count at the left.
        g.drawImage(RM.allImages[RM.IMAGE_MAP_BAR], 0, Canvas3D.SCREEN_HEIGHT - RM.allImages[RM.IMAGE_MAP_BAR].getHeight(), Graphics.TOP | Graphics.LEFT);
        ImageFont.drawString(g, Canvas3D.collectedScores + "", Canvas3D.SCREEN_WIDTH - 7, Canvas3D.SCREEN_HEIGHT - 3, Graphics.BOTTOM | Graphics.RIGHT);

        g.drawImage(RM.allImages[RM.IMAGE_HEART], 7 - 2, Canvas3D.SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);
        ImageFont.drawString(g, numberOfLives + "", 7 + RM.allImages[RM.IMAGE_HEART].getWidth(), Canvas3D.SCREEN_HEIGHT - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * checkArea holds minimum X, minimum Z, maximum X and maximum Z of a square around the
     * collision box. Vertices are already in world coordinates, so the layout carries only the
     * camera matrix.
     */
    public void renderShadow(Graphics3D g3d) {
        int[] vertexes = new int[12];
        int[] checkArea = new int[4];
        int curHalfLength = (SHADOW_SIZE[currentSize] / 2);
        int curHalfHeight = (SHADOW_SIZE[currentSize] / 2);

        checkArea[0] = collisionBox.getX() - curHalfLength;
        checkArea[1] = collisionBox.getZ() - curHalfHeight;
        checkArea[2] = collisionBox.getX() + curHalfLength;
        checkArea[3] = collisionBox.getZ() + curHalfHeight;

        heroLayout.setAffineTrans(Canvas3D.cameraMatrix);

        // A shadow piece is drawn on every platform and cloud whose box lies lower than the hero's
        // box, each through the same reused vertex buffer.
        for (int i = 0; i < Canvas3D.platforms.length; ++i) {
            if (collisionBox.getY() > Canvas3D.platforms[i].objectBox.getY())
                drawPieceOfShadow(Canvas3D.platforms[i].objectBox, g3d, vertexes, checkArea);
        }

        for (int i = 0; i < Canvas3D.clouds.length; ++i) {
            if (collisionBox.getY() > Canvas3D.clouds[i].objectBox.getY())
                drawPieceOfShadow(Canvas3D.clouds[i].objectBox, g3d, vertexes, checkArea);
        }
    }

    /**
     * Clears the death and win states and moves the hero 100 units above platform 0, or to (0,
     * 100, 0) when no platforms are loaded. Animation flags and lives are left as they are.
     */
    public void reset() {
    	currentAngleX = -1024;
        m_iDeathState = -1;
        m_iWinState = -1;
        if (Canvas3D.platforms != null) {
            moveTo(Canvas3D.platforms[0].getX(), Canvas3D.platforms[0].getY() + 100, Canvas3D.platforms[0].getZ());
        } else {
            moveTo(0, 100, 0);
        }
        gatesCurrentFrame = 0;
        // Puts the gates back on their first, closed frame of the opening action.
        RM.allFigures[RM.FIGURE_GATES].setPosture(RM.allActions[RM.ACTION_GATES_OPEN], 0, gatesCurrentFrame);
    }

    /**
     * Clears every animation flag so that each setter leaves only its own state set.
     */
    public void resetFlags() {
        bIsFlying = false;
        bIsDying = false;
        bIsStanding = false;
        bIsDoubleJumping = false;
        bIsJumping = false;
        bIsWalking = false;
    }

    /**
     * Sets bIsJumping as well, so render plays the jump animation for a double jump too.
     */
    private void setDoubleJumping() {
        DanD.playSound(DanD.SOUND_JUMP, 1);
        resetFlags();
        bIsJumping = true;
        bIsDoubleJumping = true;
    }

    private void setJumping() {
        DanD.playSound(DanD.SOUND_JUMP, 1);
        resetFlags();
        bIsJumping = true;
    }

    /**
     * Levels below 7 use the small size, all others the large one.
     */
    public static void setSize(int currentLevel) {
        if (currentLevel < 7) currentSize = SIZE_XL;
        else currentSize = SIZE_XXL;
    }

    private void setStanding() {
        resetFlags();
        bIsStanding = true;
    }

    /**
     * The walk sound plays only when the hero is on a platform; the flag is set either way, and
     * render shows the air variant when the hero is not on a platform.
     */
    public void setWalking() {
        if (m_bIsOnThePlatform) {
            DanD.playSound(DanD.SOUND_WALK, 1);
        }
        resetFlags();
        bIsWalking = true;
    }
}
