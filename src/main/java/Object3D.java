/*
 * Holds the position, rotation and scale of a placed 3D model and turns them into a Micro3D figure
 * layout. Each move or rotate method updates the fields and then calc() rebuilds the model matrix
 * objectShift and moves the collision box to the same position. render() multiplies the shared
 * camera matrix by that model matrix and hands the result to objectLayout. It must run each frame
 * before a subclass draws with objectLayout, so the layout picks up both the current camera and
 * the last calc result.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class Object3D{
    public Object3D(int posX, int posY, int posZ, int sizeX, int sizeY, int sizeZ, int angleX, int angleY, int angleZ, int scaleX, int scaleY, int scaleZ)
    {
        objectX = posX;
        objectY = posY;
        objectZ = posZ;
        objectL = sizeX;
        objectW = sizeY;
        objectH = sizeZ;
        objectAngleX = angleX;
        objectAngleY = angleY;
        objectAngleZ = angleZ;
        objectBox = new CollisionBox(posX, posY, posZ, objectL, objectW, objectH);
        objectXTrans = new AffineTrans();
        objectYTrans = new AffineTrans();
        objectZTrans = new AffineTrans();
        objectTrans = new AffineTrans();
        objectShift = new AffineTrans();
        objectScale = new AffineTrans();
        objectScale.setIdentity();
        objectScale.m00 = scaleX;
        objectScale.m11 = scaleY;
        objectScale.m22 = scaleZ;
        objectLayout = new FigureLayout();
        // Sets perspective with near 1 and far 4096 and centres projection on the screen middle.
        objectLayout.setPerspective(1, 4096, Hero.PERSPECTIVE);
        objectLayout.setCenter(Canvas3D.SCREEN_WIDTH / 2, Canvas3D.SCREEN_HEIGHT / 2);
        calc();
    }

    protected void calc()
    {
        objectXTrans.setIdentity();
        objectYTrans.setIdentity();
        objectZTrans.setIdentity();
        objectTrans.setIdentity();
        objectShift.setIdentity();
        objectShift.m03 = objectX;
        objectShift.m13 = objectY;
        objectShift.m23 = objectZ;
        objectXTrans.rotationX(objectAngleX);
        objectYTrans.rotationY(objectAngleY);
        objectZTrans.rotationZ(objectAngleZ);
        // The products give shift times Rz times Ry times Rx times scale, so a vertex is scaled
        // first, then rotated about X, Y and Z in that order, then translated.
        objectYTrans.mul(objectXTrans);
        objectZTrans.mul(objectYTrans);
        objectShift.mul(objectZTrans);
        objectShift.mul(objectScale);
        objectBox.moveTo(objectX, objectY, objectZ);
    }

    public int getX()
    {
        return objectX;
    }

    public int getY()
    {
        return objectY;
    }

    public int getZ()
    {
        return objectZ;
    }

    public void moveBy(int dX, int dY, int dZ)
    {
        objectX += dX;
        objectY += dY;
        objectZ += dZ;
        calc();
    }

    public void moveTo(int posX, int posY, int posZ)
    {
        objectX = posX;
        objectY = posY;
        objectZ = posZ;
        calc();
    }

    public void render(Graphics3D g3d)
    {
        objectTrans.mul(Canvas3D.cameraMatrix, objectShift);
        objectLayout.setAffineTrans(objectTrans);
    }

    public void rotateBy(int angleX, int angleY, int angleZ)
    {
        objectAngleX += angleX;
        objectAngleY += angleY;
        objectAngleZ += angleZ;
        // The mask keeps angles in 0..4095, so -10 becomes 4086.
        objectAngleX &= 4095; // wraps round, below 0 too
        objectAngleY &= 4095;
        objectAngleZ &= 4095;
        calc();
    }

    /**
     * Unlike rotateBy, angles are stored as given, without wrapping.
     */
    public void rotateTo(int angleX, int angleY, int angleZ)
    {
        objectAngleX = angleX;
        objectAngleY = angleY;
        objectAngleZ = angleZ;
        calc();
    }

    /**
     * Public collision box that calc keeps at objectX, objectY, objectZ.
     */
    public CollisionBox objectBox;
    private AffineTrans objectTrans;
    private AffineTrans objectXTrans;
    private AffineTrans objectYTrans;
    private AffineTrans objectZTrans;
    private AffineTrans objectShift;
    private AffineTrans objectScale;
    protected FigureLayout objectLayout;
    protected int objectX;
    protected int objectY;
    protected int objectZ;
    /**
     * Sizes of the box; Platform reads objectL along x, objectW along z and objectH along y.
     */
    protected int objectL;
    protected int objectW;
    protected int objectH;
    private int objectAngleX;
    private int objectAngleY;
    private int objectAngleZ;
}
