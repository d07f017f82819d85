/*
 * Holds per-frame state shared between game code and the scene: touch input, subtitle and title
 * text, debug lines, camera and sound handles, and lists of points and lines to draw. Shapes come
 * in two kinds. drawPoint/drawLine add anonymous shapes with id -1, which reset() removes.
 * addPoint/addLine take ids from one static counter shared by both lists and every instance, and
 * those shapes stay until removed by id or cleared. Camera queries go through isCameraReady, and
 * each rotation helper falls back to a default when the camera is not ready.
 */
package com.prirara.ar.game;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.prirara.ar.AnimationManager;
import com.prirara.ar.CameraFeatures;
import com.prirara.ar.DeviceCameraControl;
import com.prirara.ar.ScreenRotation;
import com.prirara.ar.SoundManager;
import com.prirara.ar.TextsDef;

import java.util.ArrayList;

//--- A simple class to share variables between game code and game scene
public class GameContext
{
    /**
     * Drawing hook stored in inlayCallback; implementations receive the batch to draw with.
     */
    public static interface RenderCallback
    {
        public void render(SpriteBatch batch);
    }

    //-- Current delta time between frames
    public float deltaTime = 0f;

    //-- True if player starts touch event
    public boolean playerStartTouch = false;

    //-- True if player touch screen
    public boolean playerTouch = false;

    //-- Player touch position on screen
    public Vector2 playerTouchPos = Vector2.Zero;

    //-- Subtitle text to draw on screen
    public String subtitle = "";
    public TextsDef.VAnchor subtitleVAnchor = TextsDef.VAnchor.BOTTOM;     // Vertical anchor of subtitle

    /**
     * Points to draw; entries with id -1 are dropped by reset(), entries with ids from addPoint
     * stay.
     */
    public ArrayList<PointDef> pointList = new ArrayList<PointDef>();

    //-- Line list to draw
    public ArrayList<LineDef> lineList = new ArrayList<LineDef>();

    //-- Inlay rendering callback. Cleared by reset()
    public RenderCallback inlayCallback = null;

    public TitleInfo titleInfo = new TitleInfo();       // Title text state

    public boolean enableParticlesOnStar = false;

    //-- If true debug informations are collected
    public boolean debugEnabled = false;
    public String nodeDebugInfo = "";                       // Debug lines, separated by new lines
    public int nodeDebugLineCount = 0;                      // Number of debug lines added

    public boolean cameraViewStarted = false;
    public DeviceCameraControl deviceCameraControl = null;

    public Matrix4 backupMatrix = null;
    public boolean backupRot90 = false;

    public SoundManager soundManager = null;
    public boolean knockEnabled = false;

    public Rectangle screen;
    public SpriteBatch sprites;
    public AnimationManager animationManager = null;

    public boolean wantScreenshot = false;

    /**
     * Pre-incremented before use, so the first id handed out is 0 and later ids keep rising, apart
     * from the anonymous value -1.
     */
    static private int nextShapeId = -1;

    public boolean isCameraReady()
    {
        // Order matters: deviceCameraControl is tested for null before isReady() is called on it.
        return (cameraViewStarted && (deviceCameraControl != null) && (deviceCameraControl.isReady()));
    }

    /**
     * Clears per-frame state only; titleInfo, debugEnabled, playerTouchPos and the camera and
     * sound handles are left as they are.
     */
    public void reset()
    {
        deltaTime = 0;
        playerStartTouch = false;
        playerTouch = false;
        subtitle = "";
        subtitleVAnchor = TextsDef.VAnchor.BOTTOM;
        nodeDebugInfo = "";
        nodeDebugLineCount = 0;

        inlayCallback = null;

        wantScreenshot = false;

        //-- Remove shapes without id, by moving the last one in their place
        for (int i = 0; i < pointList.size(); i++)
        {
            // Swap-remove keeps the order only partly: the last element overwrites slot i, the
            // tail is dropped, and i-- makes the moved element get checked too. With ids [-1, 3,
            // -1], i=0 takes the last -1 giving [-1, 3], is rechecked and takes 3, leaving [3].
            if (-1 >= pointList.get(i).id)
            {
                pointList.set(i, pointList.get(pointList.size() - 1));
                pointList.remove(pointList.size() - 1);
                i--;
            }
        }

        // Same swap-remove pass for anonymous lines.
        for (int i = 0; i < lineList.size(); i++)
        {
            if (-1 >= lineList.get(i).id)
            {
                lineList.set(i, lineList.get(lineList.size() -1));
                lineList.remove(lineList.size() -1);
                i--;
            }
        }
    }

    /**
     * The newline goes before every line but the first, so the text never ends with a separator;
     * nothing is recorded unless debugEnabled.
     */
    public void addNodeDebugLine(String info)
    {
        if (debugEnabled)
        {
            if (0 < nodeDebugLineCount)
            {
                nodeDebugInfo += "\n";
            }
            nodeDebugInfo += info;
            nodeDebugLineCount++;
        }
    }

    /**
     * Anonymous point that lasts until the next reset(); p is copied by set(), so later changes to
     * p don't move it.
     */
    public void drawPoint(Vector2 p, float r)
    {
        pointList.add(new PointDef(p, r));
    }

    public int addPoint(Vector2 p, float r)
    {
        // Points and lines share this sequence, so a point and a line never get the same id.
        int id =  ++nextShapeId;
        pointList.add(new PointDef(id, p, r));
        return id;
    }

    /**
     * Removes only the first match and keeps the others in order; passing -1 removes the first
     * anonymous point.
     */
    public void removePoint(int id)
    {
        for (int i = 0; i < pointList.size(); i++)
        {
            if (id == pointList.get(i).id)
            {
                pointList.remove(i);
                break;
            }
        }
    }

    /**
     * Linear search returning the live PointDef, so callers can edit it in place; null when no
     * point has that id.
     */
    public PointDef getPoint(int id)
    {
        for (PointDef pdef : pointList)
        {
            if (id == pdef.id)
            {
                return pdef;
            }
        }
        return null;
    }

    /**
     * Drops every point, including those added with ids.
     */
    public void clearPoints()
    {
        pointList.clear();
    }

    /**
     * Anonymous line that lasts until the next reset(); both endpoints are copied.
     */
    public void drawLine(Vector2 pA, Vector2 pB)
    {
        lineList.add(new LineDef(pA, pB));
    }

    /**
     * Same id counter as addPoint, so the returned id is unique across both lists.
     */
    public int addLine(Vector2 pA, Vector2 pB)
    {
        int id = ++nextShapeId;
        lineList.add(new LineDef(id, pA, pB));
        return id;
    }

    public void removeLine(int id)
    {
        for (int i = 0; i < lineList.size(); i++)
        {
            if (id == lineList.get(i).id)
            {
                lineList.remove(i);
                break;
            }
        }
    }

    /**
     * Returns the live LineDef or null when no line has that id.
     */
    public LineDef getLine(int id)
    {
        for (LineDef ldef : lineList)
        {
            if (id == ldef.id)
            {
                return ldef;
            }
        }
        return null;
    }

    public void clearLines()
    {
        lineList.clear();
    }

    public CameraFeatures getCameraFeatures()
    {
        // Null whenever the camera is not ready; the rotation helpers below rely on this.
        return ((!isCameraReady()) ? null : deviceCameraControl.getCameraFeatures());
    }

    public ScreenRotation getScreenRotation()
    {
        CameraFeatures  camFeatures = getCameraFeatures();
        // ROT_0 when the camera is not ready.
        return ((camFeatures != null) ? camFeatures.getScreenRotation() : ScreenRotation.ROT_0);
    }

    public int getScreenRotationAngle()
    {
        CameraFeatures  camFeatures = getCameraFeatures();
        return ((camFeatures != null) ? camFeatures.getScreenRotationAngle() : 0);
    }

    /**
     * True when the current angle is within 10 of orientation after one wrap of the difference
     * into -180..180, and also true when the camera is not ready. Angle 355 against orientation 0
     * gives 355, wrapped to -5, so it counts as stable.
     */
    public boolean checkScreenStableOrientation(int orientation)
    {
        boolean                 res = true;
        int                     deltaRot;

        CameraFeatures  camFeatures = getCameraFeatures();
        if (camFeatures != null)
        {
            //-- Check screen orientation change
            deltaRot = (camFeatures.getScreenRotationAngle() - orientation);
            if (-180 > deltaRot)
                deltaRot += 360;
            if (180 < deltaRot)
                deltaRot -= 360;
            if (Math.abs(deltaRot) < 10)
                res = true;
            else
                res = false;
        }

        return res;
    }

    /**
     * False when the camera is not ready; otherwise defers to isScreenHorizontal with a tolerance
     * of 10.
     */
    public boolean checkScreenHorizontal()
    {
        boolean res = false;

        CameraFeatures  camFeatures = getCameraFeatures();
        if (camFeatures != null)
            res = camFeatures.isScreenHorizontal(10);

        return res;
    }
    /**
     * False when the camera is not ready; otherwise defers to isScreenVertical with a tolerance of
     * 10.
     */
    public boolean checkScreenVertical()
    {
        boolean res = false;

        CameraFeatures  camFeatures = getCameraFeatures();
        if (camFeatures != null)
            res = camFeatures.isScreenVertical(10);

        return res;
    }



    //------------------------------------------------------------------------------------------------------------------
    //-- Sub-classes
    //------------------------------------------------------------------------------------------------------------------
    public class TitleInfo
    {
        public String text = "";
        public boolean enabled = false;

        /**
         * GameContext.reset() does not call this, so the title survives a context reset.
         */
        public void reset()
        {
            enabled = false;
            text = "";
        }
    }

    /**
     * Point shape; the default id -1 marks it anonymous.
     */
    public class PointDef
    {
        public int id = -1;
        public Vector2 pos = new Vector2();
        public float radius;

        public PointDef(Vector2 p, float r)
        {
            this.pos.set(p);
            this.radius = r;
        }

        public PointDef(int id, Vector2 p, float r)
        {
            this.id = id;
            this.pos.set(p);
            this.radius = r;
        }
    }

    /**
     * Line segment following the same id convention as PointDef.
     */
    public class LineDef
    {
        public int id = -1;
        public Vector2 posStart = new Vector2();
        public Vector2 posEnd = new Vector2();

        public LineDef(Vector2 pA, Vector2 pB)
        {
            this.posStart.set(pA);
            this.posEnd.set(pB);
        }

        public LineDef(int id, Vector2 pA, Vector2 pB)
        {
            this.id = id;
            this.posStart.set(pA);
            this.posEnd.set(pB);
        }
    }
}
