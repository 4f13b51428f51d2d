/**
 * Boss enemy for the final fight, moving between the first and last entries of
 * `Canvas3D.platforms`. The constructor snapshots every platform's x, y and z into `oldCoords` so
 * that `reset` can restore them. In `STATE_NORMAL`, `makeMove` launches bats from the shared pool
 * at randomized intervals and makes platforms the hero stands on fall, with at most two fallen. A
 * non-fatal `die` starts three flee phases: sink to `BOTTOM_Y`, cross along z to the far end while
 * `currentAngle` follows, and rise to y 0. The bat waypoints are then swapped and the timers
 * restarted. Once dead, it sets the hero's win state and kills every bat. The timers and
 * `oldCoords` are static, so all instances share them.
 */
public class Dracula extends Enemy
{
    public static final int STATE_NORMAL   = 0;
    public static final int STATE_FLEE1   = 1;
    public static final int STATE_FLEE2   = 2;
    public static final int STATE_FLEE3   = 3;

    /**
     * Delays in milliseconds before the first bat launch and before the platform check, counted
     * from a reset or the end of a flee.
     */
    public static final int TIME_TO_WAIT   = 3000;
    public static final int TIME_TO_WAIT_PLATFORM = 5000;

    private static final int SPEED_X  = 15;
    private static final int SPEED_Y  = 15;

    /**
     * The y level Dracula sinks to in `STATE_FLEE1` before crossing to the other end.
     */
    private static final int BOTTOM_Y  = -136;

    /**
     * `lastTime` is the time of the last bat launch. `lastTimeForPlatform` is the base of the
     * platform-fall timer; a fall is allowed only `TIME_TO_WAIT_PLATFORM` after it.
     */
    private static long lastTime;
    private static long lastTimeForPlatform;

    /**
     * Re-randomized after each bat launch; see the range derived below.
     */
    private static int timeToWait = TIME_TO_WAIT;
    
    private int dracPhase;

    Enemy bats[];

    private int nextBatIndex;
    private int numberOfFalledPlatforms;

    /**
     * Holds three ints per platform (x, y, z), in platform order.
     */
    private static int[] oldCoords;

    public Dracula(Hero h, Enemy enemyBats[])
    {
        super(null,ENEMY_TYPE_DRACULA,2);
        bats=enemyBats;
        // `bats` and `oldCoords` must both be set before the `reset()` call below, which parks the
        // bats and restores the platforms from this array.
        oldCoords = new int[Canvas3D.platforms.length*3];
        for(int i=0;i<oldCoords.length;i+=3) {
            oldCoords[i]   = Canvas3D.platforms[i/3].getX();
            oldCoords[i+1] = Canvas3D.platforms[i/3].getY();
            oldCoords[i+2] = Canvas3D.platforms[i/3].getZ();
        }
        reset();
    }
	
	public void die() {
		super.die();
		// Still alive after the hit, so flight starts: the last platform takes platform 0's z, and
		// platforms 0 to 2 take the last platform's old z, swapping the ends of the arena.
		if (isAlive) {
            dracPhase = STATE_FLEE1;
            int temp = Canvas3D.platforms[Canvas3D.platforms.length - 1].getZ();
            Canvas3D.platforms[Canvas3D.platforms.length - 1].reset();
            Canvas3D.platforms[Canvas3D.platforms.length - 1].moveTo(Canvas3D.platforms[Canvas3D.platforms.length - 1].getX(),
                    Canvas3D.platforms[Canvas3D.platforms.length - 1].getY(), Canvas3D.platforms[0].getZ());
            Canvas3D.platforms[0].reset();
            Canvas3D.platforms[0].moveTo(Canvas3D.platforms[0].getX(), Canvas3D.platforms[0].getY(), temp);
            Canvas3D.platforms[1].moveTo(Canvas3D.platforms[1].getX(), Canvas3D.platforms[1].getY(), temp);
            Canvas3D.platforms[2].moveTo(Canvas3D.platforms[2].getX(), Canvas3D.platforms[2].getY(), temp);
            for (int i = 0; i < bats.length; i++) {
                // `die` is repeated until `isAlive` turns false, however many calls that takes.
                while (bats[i].isAlive) {
                    bats[i].die();
                }
            }
            numberOfFalledPlatforms = 0;
            // Recounts platforms that are still falling after the swap, so the limit of two fallen
            // platforms stays accurate.
            for(int i=0;i<Canvas3D.platforms.length;i++) {
                if(Canvas3D.platforms[i].isFalling)
                    numberOfFalledPlatforms++;
            }
        }
	}
	
	/**
	 * Applies the damage without the flee sequence or platform swap that `die` performs.
	 */
	public void dieByFire () {
		super.die();
	}
	
	
	public void makeMove () {
		super.makeMove();
		if(!isAlive) {
            // Dracula is defeated: the hero wins the last level as at the gates
            if (Canvas3D.hero.m_iWinState == -1)
                Canvas3D.hero.m_iWinState = 0;
            for (int i = 0; i < bats.length; i++) {
                while (bats[i].isAlive) {
                    bats[i].die();
                }
            } 
            // Platforms marked to fall whose fall has not yet begun are cancelled, so nothing
            // drops after Dracula is beaten.
            for(int i=0;i<Canvas3D.platforms.length;i++) {
                if(!Canvas3D.platforms[i].fallingStarted)
                    Canvas3D.platforms[i].isFalling = false;
            }
            return;
        }
		for (int i = 0; i < bats.length; i++) {
            // Bats that have reached or passed platform 0's z in the direction Dracula faces are
            // killed.
            if ( (currentAngle == 2048 && 
                    bats[i].z <= Canvas3D.platforms[0].getZ()) ||
                    (currentAngle == 0 && 
                            bats[i].z >= Canvas3D.platforms[0].getZ())) {
                while (bats[i].isAlive) {
                    bats[i].die();
                }
            }
        }


        if (dracPhase != STATE_NORMAL) {

            switch (dracPhase) {
                case STATE_FLEE1:
                    moveTo(x, y - SPEED_Y,z);
                    if (y <= BOTTOM_Y) {
                        moveTo(x, BOTTOM_Y,z);
                        dracPhase = STATE_FLEE2;
                    }
                    break;
                case STATE_FLEE2:
                    int delta = 0;

                // `currentAngle` is interpolated from z. Example: platform 0 at z 0, last platform
                // at z -1000, and Dracula at z -500 give delta 1000 and an angle of 2048 +
                // 2048*500/1000 = 3072.
                if (currentAngle >= 2048) {
                    moveTo(x, y,z - SPEED_X);
                    delta = Canvas3D.platforms[0].getZ() -
                            Canvas3D.platforms[Canvas3D.platforms.length - 1].getZ();
                    currentAngle = 2048 + (2048 * (Canvas3D.platforms[0].getZ() - z) / delta);

                    if (z <= Canvas3D.platforms[Canvas3D.platforms.length - 1].getZ()) {
                        // On arrival, z snaps to the end platform and the angle wraps to 0, facing
                        // back the other way.
                        dracPhase = STATE_FLEE3;
                        moveTo(x, y, Canvas3D.platforms[Canvas3D.platforms.length - 1].getZ());
                        currentAngle = 0;
                    }
                } else {
                    moveTo(x, y,z + SPEED_X);
                    delta = Canvas3D.platforms[Canvas3D.platforms.length - 1].getZ() -
                            Canvas3D.platforms[0].getZ();
                    // The mirror case maps z onto angles from 0 to 2048 and snaps to 2048 on
                    // arrival.
                    currentAngle = 2048 * (z - Canvas3D.platforms[0].getZ()) / delta;

                    if (z >= Canvas3D.platforms[Canvas3D.platforms.length - 1].getZ()) {
                        dracPhase = STATE_FLEE3;
                        moveTo(x, y, Canvas3D.platforms[Canvas3D.platforms.length - 1].getZ());
                        currentAngle = 2048;
                    }
                }
                    break;
                case STATE_FLEE3:       
                    moveTo(x, y + SPEED_Y, z);
                    if(y >= 0) {
                        moveTo(x, 0,z);
                        dracPhase = STATE_NORMAL;
                        // swap the start and end points of every bat's waypoints
                        int temp = 0;
                        // Start (indices 0 to 2) and end (indices 3 to 5) of each bat's waypoints
                        // are swapped, so bats fly the opposite way now that Dracula is at the
                        // other end.
                        for(int i=0;i<bats.length;i++) {
                            Enemy bat = bats[i];
                            temp = bat.waypoints[0];
                            bat.waypoints[0] = bat.waypoints[3]; 
                            bat.waypoints[3] = temp;
                            temp = bat.waypoints[1];
                            bat.waypoints[1] = bat.waypoints[4]; 
                            bat.waypoints[4] = temp;
                            temp = bat.waypoints[2];
                            bat.waypoints[2] = bat.waypoints[5]; 
                            bat.waypoints[5] = temp;
                        }
                        lastTime = System.currentTimeMillis()+Dracula.TIME_TO_WAIT;
                        // With `lastTime` = now + 3000, the platform base becomes now + 5000, so
                        // the first platform fall is possible after now + 10000.
                        lastTimeForPlatform = lastTime+Dracula.TIME_TO_WAIT_PLATFORM-Dracula.TIME_TO_WAIT;
                    }
                    break;
            }
        } else { // dracPhase = STATE_NORMAL            
            /*
             * Bats sending
             */
            if (System.currentTimeMillis() > lastTime + timeToWait) {
                int r = Canvas3D.randGen.nextInt();
                // `r` becomes 0 or 1, and 0 is turned into -1, so the bat starts 68 units to
                // either side of Dracula at height 68.
                r = Math.abs(r) % 2;
                if (r == 0)
                    r--;
                bats[nextBatIndex].reset();
                // Bats are reused round-robin, and the index wraps to 0 after the last one.
                bats[nextBatIndex++].moveToWithWayp(x + r * 68, 68, z);
                nextBatIndex %= bats.length;

                r = Canvas3D.randGen.nextInt();
                // `r % 750` lies between -749 and 749, so the next wait is between 2251 and 3749
                // ms.
                timeToWait = TIME_TO_WAIT + r % 750;

                lastTime = System.currentTimeMillis();
            }

            /*
             * Platforms falling
             */
        	if(System.currentTimeMillis() > lastTimeForPlatform + Dracula.TIME_TO_WAIT_PLATFORM) {
                for(int i=0;i<Canvas3D.platforms.length-1;i++) {
                    // Only the first qualifying platform, excluding the last one, starts falling
                    // per check, and the return ends this move.
                    if(Canvas3D.platforms[i].bHeroOnMe && numberOfFalledPlatforms < 2) {
                        numberOfFalledPlatforms++;
                        Canvas3D.platforms[i].isFalling = true;
                        lastTimeForPlatform = System.currentTimeMillis();
                        return;
                    } else {
                        if(numberOfFalledPlatforms == 2) {
                            int index = Canvas3D.randGen.nextInt();
                            index = Math.abs(index)%2;
                            // The index is i+1 plus 0 or 1, taken modulo 3, which picks one of
                            // platforms 0 to 2: for example, i = 0 picks 1 or 2, and i = 1 picks 2
                            // or 0.
                            index = i+1 + index;
                            index = index%3;
                            Canvas3D.platforms[index].reset();
                            // If the hero overlaps the picked platform after its reset, it stays
                            // in place, the fallen count drops and the timer restarts. Otherwise
                            // it is sent to `Platform.DOWN_LIMIT`.
                            if(CollisionBox.isBoxesCollided(Canvas3D.hero.collisionBox,Canvas3D.platforms[index].objectBox) != 0) {
                                numberOfFalledPlatforms--;
                                lastTimeForPlatform = System.currentTimeMillis();
                                Canvas3D.platforms[index].isFalling = false;
                            } else {
                                Canvas3D.platforms[index].moveTo(Canvas3D.platforms[index].getX(), Platform.DOWN_LIMIT, Canvas3D.platforms[index].getZ());
                            }
                        }
                   	}
                }
            }
		}
	}
	
	protected void reset()
    {
        super.reset();
        if(bats!=null) {
            for(int i=0;i<bats.length;i++) {
                // Bats are parked far away at 10000 on every axis, keeping them out of play until
                // they are launched.
                bats[i].moveToWithWayp(10000,10000, 10000);
            }
        }
        for(int i=0;i<oldCoords.length;i+=3) {
            Canvas3D.platforms[i/3].moveTo(oldCoords[i],oldCoords[i+1],oldCoords[i+2]);
        }
        
        moveTo(Canvas3D.platforms[Canvas3D.platforms.length - 1].getX(), 
                Canvas3D.platforms[Canvas3D.platforms.length - 1].getY(),
                Canvas3D.platforms[Canvas3D.platforms.length - 1].getZ());
        // Starts on the last platform facing 2048, with the fall timers restored, 10 life and the
        // normal phase.
        currentAngle = 2048;
        nextBatIndex=0;
        lastTime = System.currentTimeMillis()+Dracula.TIME_TO_WAIT;
        lastTimeForPlatform = lastTime+Dracula.TIME_TO_WAIT_PLATFORM-Dracula.TIME_TO_WAIT;
        numberOfFalledPlatforms = 0;
        for(int i=0;i<Canvas3D.platforms.length;i++) {
            Canvas3D.platforms[i].isFalling = false;
        }
        life=10;
        dracPhase = STATE_NORMAL;
    }
	
}
