/*
 * Defines a collectible pickup placed in the 3D scene. Its type indexes BONUS_FIGURES to choose
 * the model that render draws. eat() vibrates, plays the bonus sound and marks the pickup taken so
 * it stops drawing, and reset() clears that mark. resetAll restores every bonus in
 * Canvas3D.bonuses and zeroes the collected counters, the score and the hero's eaten count
 * together.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class Bonus extends Object3D 
{
	public int iType = Bonus.BONUS_TYPE_NONE;
	public static final int BONUS_TYPE_NONE = 0;
	public static final int BONUS_TYPE_HEART = 1;
	public static final int BONUS_TYPE_RING = 2;
	public static final int BONUS_TYPE_HAM = 3;
	public static final int BONUS_TYPE_CRYSTAL_GREEN = 4;
	public static final int BONUS_TYPE_GOLD = 5;
	public static final int BONUS_FIGURES[] = { RM.FIGURE_RING, RM.FIGURE_HEART, RM.FIGURE_RING, RM.FIGURE_HAM, RM.FIGURE_CRYSTAL, RM.FIGURE_GOLDBRICK };
	/**
	 * Indexed by type like BONUS_FIGURES, so type 3 pairs with 25 and type 5 with 100.
	 */
	public static final int BONUS_SCORES[] = { 0,0, 10,25,50, 100 };
	
	private boolean isEaten;
	
	public Bonus(int _x,int _y,int _z,int type)
	{
		super(_x,_y,_z,24,24,24,-1024,0,0,
				3072,
				3072,
				3072);
		iType = type;
	}
	
	public void eat()
	{
		SoundManager.vibrate(400);
		DanD.playSound(DanD.SOUND_BONUS, 1);
		isEaten = true;
	}
	
	public boolean isEaten()
	{
		return isEaten;
	}
	
	public void reset()
	{
		isEaten = false;
	}
	
	public void render(Graphics3D g3d)
	{
		if(!isEaten)
		{
			super.render(g3d);
			// With the physics debug flag set, the collision box is drawn instead of the model.
			if(!Canvas3D.DEBUG_PHISICS)
			g3d.renderFigure(RM.allFigures[BONUS_FIGURES[iType]], 0, 0, objectLayout, Canvas3D.effect);
			else
				objectBox.renderBox(g3d, objectLayout);
		}
	}
	
	public static void resetAll()
	{
		for(int i=0;i<Canvas3D.bonuses.length;i++)
			Canvas3D.bonuses[i].reset();
    	for(int i=0;i<Canvas3D.collectedBonuses.length;i++) // bonus counter
    	{
    		Canvas3D.collectedBonuses[i]=0;
    	}
    	Canvas3D.collectedScores = 0;
    	Hero.iBonusesEaten = 0;
	}
}// end of Bonus class
