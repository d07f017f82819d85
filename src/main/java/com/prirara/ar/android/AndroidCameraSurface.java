package com.prirara.ar.android;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Opens the front or back camera and receives preview frames into one reused buffer. The listener
 * modifies each frame for display and analyses it on a separate thread. render() draws the result
 * on a full-screen quad on the GL thread.
 */
@SuppressWarnings("deprecation")
public class AndroidCameraSurface extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback
{
    private Camera camera;
    private ShaderProgram shader;
    private Mesh mesh;
	private boolean renderReady = false;
	
	final private static boolean useMotionBlur = false;
	final private static boolean usePostProcess = true;
		
	// Preview size relative to the surface size:
	// 1.0f = maximum resolution, 0.5f = half-resolution.
	final private static float previewResolution = 0.5f;
    
	// Camera's preview buffer (YUV, 1.5 bytes per pixel)
	private static byte[] cameraBuffer;
	/**
	 * Used only as the texture name when the SurfaceTexture is created.
	 */
	private static final int MAGIC_TEXTURE_ID = 10;
	private SurfaceTexture surfaceTexture;
	
	private AndroidCameraListener cameraListener;
	
	private Mat modifiedRGB;
	private byte[] modifiedBuffer;
	private ByteBuffer rgbBuffer;
	
	private Texture rgbTexture;
	
	private int frameWidth;
	private int frameHeight;
	
	// Two frame buffers:
	// 1. The preview callback fills buffer (1 - postChainIdx)
	// 2. The post-process thread flips postChainIdx under the lock
	// 3. It then analyzes that buffer, now postChainIdx
	private Mat[] postFrameChain;
	/**
	 * postCameraFrame[i] wraps postFrameChain[i]; both are released together in surfaceDestroyed.
	 */
	protected AndroidCameraFrame[] postCameraFrame;
	
	protected AndroidCameraFrame[] analysisCameraFrame;
	
	/**
	 * Always 0 or 1; only the post-process worker flips it.
	 */
	private int postChainIdx = 0;
	
	private Thread postProcessThread;
	private boolean stopThread;
	
	/**
	 * Guards surfaceTexture between camera setup and initRender on the GL thread.
	 */
	private final Object textureSync = new Object();
	
	private boolean useFrontCamera = true;
	
	public void SwitchCameraMode()
	{
		ForceCameraMode(!useFrontCamera);
	}
	
	/**
	 * Does nothing when the requested side is already active. Otherwise the preview is stopped
	 * first, joining the worker and clearing the callback, and only then is the camera released
	 * and reopened. The reopened camera keeps the frameWidth and frameHeight chosen for the
	 * previous one. If it cannot be opened, the surface stays not ready.
	 */
	public void ForceCameraMode(boolean useFrontCamera)
	{
		boolean ok = false;
		if(useFrontCamera)
		{
			if(!this.useFrontCamera)
				ok = true;			
		}
		else
		{
			if(this.useFrontCamera)
				ok = true;
		}
		
		if(ok)
		{
			stopPreview();
			if(camera != null)
				camera.release();
			camera = null;
			this.useFrontCamera = useFrontCamera;
			createCamera();
			if(camera == null)
				return;
			initCamera(this.getHolder());			
			startPreview();
		}
	}
	
	public boolean IsFrontCameraEnabled()
	{
		return useFrontCamera;
	}
	
	public AndroidCameraSurface(Context context)
    {
        super(context);
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		lastCameraTransform = new Matrix4();
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{	
		// Only opens the camera. Sizes and buffers are set in surfaceChanged.
		createCamera();		
	}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
		Log.d("MagicIsReal", "SurfaceChanged(" + width + ", " + height + ")");
		// Without a camera the surface stays not ready.
		if(camera == null)
			return;

        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

		// Trying to adjust frame size
        if (sizes != null)
        {
            // If no supported size fits, both stay 0.
            frameWidth = 0;
            frameHeight = 0;
            
            // For example, a 1280x720 surface limits the preview to 640x360.
            int w = (int)(width * previewResolution);
            int h = (int)(height * previewResolution);

	        for (Camera.Size size : sizes)
	        {
	            // Keeps the largest size that fits both limits. Both dimensions must be at least
	            // the current best, so a wider but shorter size is skipped. With a 960x540 limit
	            // and sizes 640x480, 960x540, 1280x720, it picks 960x540.
	            if(size.width <= w && size.height <= h && size.width >= frameWidth && size.height >= frameHeight)
	            {
	                frameWidth = size.width;
	                frameHeight = size.height;
	            }
	        }
		}

        // Preview frames use 12 bits per pixel: 640x480 gives 640*480/8*12 = 460800 bytes.
        cameraBuffer = new byte[frameWidth * frameHeight / 8 * 12];        
        
        // The YUV frame as one channel with height*1.5 rows: 640x480 gives 720 rows by 640
        // columns, the same 460800 bytes.
        modifiedRGB = new Mat(frameHeight + frameHeight / 2, frameWidth, CvType.CV_8UC1);

    	postFrameChain = new Mat[2];
    	postFrameChain[0] = new Mat(frameHeight + frameHeight / 2, frameWidth, CvType.CV_8UC1);
    	postFrameChain[1] = new Mat(frameHeight + frameHeight / 2, frameWidth, CvType.CV_8UC1);

    	postCameraFrame = new AndroidCameraFrame[2];
    	postCameraFrame[0] = new AndroidCameraFrame(postFrameChain[0], frameWidth, frameHeight);
    	postCameraFrame[1] = new AndroidCameraFrame(postFrameChain[1], frameWidth, frameHeight);
        
        // RGB565 uses 2 bytes per pixel: 640x480 gives 614400 bytes.
        modifiedBuffer = new byte[frameWidth * frameHeight * 2];
        // A direct buffer in native order, because glTexImage2D reads it in render().
        rgbBuffer = ByteBuffer.allocateDirect (frameWidth * frameHeight * 2);
        rgbBuffer.order (ByteOrder.nativeOrder ());
         
		// Runs after the frame size is known, because initCamera applies it to the camera.
		initCamera(holder);
    }    

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        stopPreview();
        if(camera != null)
        	camera.release();
        camera = null;
        
		synchronized (textureSync)
		{
			if(surfaceTexture != null)
			{
				surfaceTexture.release();
				surfaceTexture = null;
			}
			textureSync.notify();
		}
		
		// Frees the Mats under the same lock onPreviewFrame holds while writing into them.
		synchronized(this)
		{
	        cameraBuffer = null;
	    	
	        if(modifiedRGB != null)
	        {
	        	modifiedRGB.release();
	        	modifiedRGB = null;
	        }
	        
	        if(postFrameChain != null)
	        {
	        	postFrameChain[0].release();
	        	postFrameChain[1].release();
	        }
	        
	        if(postCameraFrame != null)
	        {
	        	postCameraFrame[0].release();
	        	postCameraFrame[1].release();
	        }
		}
    }

    public void onAutoFocus(boolean success, Camera camera)
    {
    	// Asks for another autofocus as soon as one finishes, whether or not it succeeded.
    	camera.autoFocus(this);
    }
	
	/**
	 * Opens the first camera facing the chosen side; cameraId holds that camera's index, or -1
	 * while none is found. On failure only a log is written. camera is then not replaced, so after
	 * a switch it stays null and isReady() returns false.
	 */
	private void createCamera()
	{
		int cameraId = 0;
		
		if(useFrontCamera)
		{
			// Finding front camera
			Log.i("MagicIsReal", "Trying to open front camera");
			cameraId = -1;
			
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); ++camIdx)
			{
		    	Camera.getCameraInfo(camIdx, cameraInfo);
		        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		        {
		        	cameraId = camIdx;
		        	break;
		        }
			}
	
			if(cameraId < 0)
			{
				Log.e("MagicIsReal", "Front camera not found!");
				return;
			}			
		}
		else
		{
			// Finding back camera
			Log.i("MagicIsReal", "Trying to open back camera");
			cameraId = -1;
			
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); ++camIdx)
			{
		    	Camera.getCameraInfo(camIdx, cameraInfo);
		        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
		        {
		        	cameraId = camIdx;
		        	break;
		        }
			}
	
			if(cameraId < 0)
			{
				Log.e("MagicIsReal", "Back camera not found!");
				return;
			}
		}
		
		Log.d("MagicIsReal", "Trying to open camera with new open(" + cameraId + ")");
		try
		{
			// Camera.open throws a RuntimeException when the camera cannot be opened.
			camera = Camera.open(cameraId);
		}
		catch (RuntimeException e)
		{
			Log.e("MagicIsReal", "Camera #" + cameraId + "failed to open: " + e.getLocalizedMessage());
		}
	}
	
	private void initCamera(SurfaceHolder holder)
	{
		Camera.Parameters params = camera.getParameters();

        Log.d("MagicIsReal", "Set preview size to " + frameWidth + "x" + frameHeight);
        params.setPreviewSize(frameWidth, frameHeight);
        // setRecordingHint exists from API 14.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        	params.setRecordingHint(true);

        try
        {
			camera.setParameters(params);
            
			// From API 11 the preview goes to a SurfaceTexture. Frames are still read through the
			// preview callback buffer.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				synchronized (textureSync)
				{
					if(surfaceTexture != null)
						surfaceTexture.release();
					surfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);
					camera.setPreviewTexture(surfaceTexture);
					textureSync.notify();
				}
			} 
			else
				camera.setPreviewDisplay(null);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Runs on the GL thread. Returns false until initCamera has created the SurfaceTexture, so
     * render() tries again on every call.
     */
    private boolean initRender()
    {
    	synchronized(textureSync)
    	{
	    	if(surfaceTexture == null)
	    	{
	    		textureSync.notify();
	    		return false;
	    	}
	    		
    		textureSync.notify();
    	}
    	
    	// attachToGLContext exists from API 16. The texture must be detached before it can be
    	// attached to this thread's context.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    	{
    		surfaceTexture.detachFromGLContext();
    		surfaceTexture.attachToGLContext(GL20.GL_TEXTURE1);
    	}
    	
        // Allocated at the preview size; its contents are uploaded on every render() call.
        this.rgbTexture = new Texture (frameWidth, frameHeight, Pixmap.Format.RGB565);
		
        // Shader program: draws the RGB texture on a full-screen quad
        String vertexShader = "";
		vertexShader += "attribute vec4 a_position; \n";
		vertexShader += "attribute vec2 a_texCoord; \n";
		vertexShader += "varying vec2 v_texCoord; \n";
		vertexShader += "void main()";
		vertexShader += "{ \n";
		vertexShader += "  gl_Position = a_position; \n";
		vertexShader += "  v_texCoord = a_texCoord; \n";
		vertexShader += "} \n";
		
		String fragmentShader = "";
        fragmentShader += "#ifdef GL_ES \n";
        fragmentShader += "precision highp float; \n";
        fragmentShader += "#endif \n";
        fragmentShader += "varying vec2 v_texCoord; \n";
        
    	fragmentShader += "uniform sampler2D rgb_texture; \n";
    	fragmentShader += "void main (void)";
    	fragmentShader += "{ \n";
    	fragmentShader += "  gl_FragColor = texture2D(rgb_texture, v_texCoord); \n";
    	fragmentShader += "} \n";
        
        this.shader = new ShaderProgram (vertexShader, fragmentShader);

        if(!shader.isCompiled())
			Log.e("MagicIsReal", shader.getLog());
        else
			Log.v("MagicIsReal", shader.getLog());
        
        mesh = new Mesh (true, 4, 6, new VertexAttribute(Usage.Position, 2, ShaderProgram.POSITION_ATTRIBUTE), new VertexAttribute(Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE));
        // x, y, u, v per corner. v is 0 at the top edge (y = 1), so the image is not drawn upside
        // down. Indices 0-1-2 and 0-2-3 form the two triangles of the quad.
        float[] vertices = new float[] { -1f,  1f, 0, 0, -1f, -1f, 0, 1, 1f, -1f, 1, 1, 1f,  1f, 1, 0 };
        short[] indices = new short[] { 0, 1, 2, 0, 2, 3 };
        mesh.setVertices (vertices);
        mesh.setIndices (indices);
    	
    	return true;
    }
    
    /**
     * Frees GL objects, so it must run on the GL thread.
     */
    public void release()
    {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && surfaceTexture != null)
    		surfaceTexture.detachFromGLContext();
		
    	if(rgbTexture != null)
		{
			rgbTexture.dispose();
			rgbTexture = null;
		}
    	
    	if(mesh != null)
    	{
    		mesh.dispose();
    		mesh = null;
    	}

        if(shader != null)
        {
        	shader.dispose();
        	shader = null;
        }
    }
    
    public void SetListener(AndroidCameraListener listener)
    {
    	this.cameraListener = listener;
    }
    
    public boolean isReady()
    {
    	return camera != null;
    }
    
    /**
     * Only one buffer is ever queued. The camera delivers the next frame only after onPreviewFrame
     * hands the buffer back.
     */
    public void startPreview()
    {
    	camera.setPreviewCallbackWithBuffer(this);
        camera.startPreview();
        
    	stopThread = false;        
        postProcessThread = new Thread(new PostProcessWorker());
        postProcessThread.start();
        
        camera.addCallbackBuffer (cameraBuffer);
    }
    
    /**
     * Sets the flag before notify, so the woken worker exits instead of analysing. join then waits
     * for it before the camera stops. This also works when camera is null.
     */
    public void stopPreview()
    {
    	try
    	{
    		stopThread = true;
    		
    		synchronized(this)
    		{
    			notify();
    		}

        	if(postProcessThread != null)
        		postProcessThread.join();
    	}
    	catch (InterruptedException e)
    	{
			e.printStackTrace();
		}
    	finally
    	{
			postProcessThread = null;
		}
    	
    	if(camera != null)
    	{
	    	camera.stopPreview();
	    	camera.setPreviewCallbackWithBuffer(null);
    	}
    }
    
    public void onPreviewFrame (byte[] data, Camera camera)
    {
    	synchronized(this)
    	{
    		// This is how we transfer frame to a local Mat:
    		// We got two buffers so one can be used for OpenGL
    		// and second for analysis
        	synchronized(this)
        	{
        		// Copies the raw frame; the Mat holds exactly cameraBuffer.length bytes.
        		postFrameChain[1-postChainIdx].put(0, 0, data);        		
        		// Flip code 1 mirrors around the vertical axis, so the front-camera image looks
        		// like a mirror.
        		if(useFrontCamera)
        			Core.flip(postFrameChain[1-postChainIdx], postFrameChain[1-postChainIdx], 1);
                
                // Preparing frame for rendering
        		framePostProcess(postCameraFrame[1-postChainIdx]);        		
        		notify();
        	}        	
        	
        	// Hands the single buffer back; without this, no further frames are delivered.
        	camera.addCallbackBuffer(cameraBuffer);
    	}        
    }
    
    // Called from the post-process thread
    private void frameAnalysis(AndroidCameraFrame frame)
    {
    	if(cameraListener != null)
    		cameraListener.onCameraFrame(frame);
    }
    
    Matrix4 lastCameraTransform;
    private void framePostProcess(AndroidCameraFrame frame)
    {
    	if(cameraListener != null)
    	{
        	Mat inter = cameraListener.onModifyFrame(frame);
        	if(inter != null)
        	{
        		// Converting intermediate Mat to RGB565
        		if(inter.type() == CvType.CV_8UC1)
        			Imgproc.cvtColor(inter, modifiedRGB, Imgproc.COLOR_GRAY2BGR565);
        		else
        			Imgproc.cvtColor(inter, modifiedRGB, useFrontCamera ? Imgproc.COLOR_BGRA2BGR565 : Imgproc.COLOR_RGBA2BGR565);
        		
				// Copies the whole RGB565 image, 2 bytes per pixel. position(0) rewinds so
				// glTexImage2D reads from the start.
				modifiedRGB.get (0, 0, modifiedBuffer);
				rgbBuffer.put (modifiedBuffer, 0, frameWidth * frameHeight * 2);
				rgbBuffer.position (0);
        	}        		
    	}        			
    }

    /**
     * This method is to be called by the OpenGL rendering thread
     */
    void render ()
    {
    	// Initialised lazily on the GL thread, and retried until the SurfaceTexture exists.
    	if(renderReady == false)
    		renderReady = initRender();
    	
    	if(!renderReady)
    		return;
        
		// Activating & binding the RGB565 texture,
		// uploading new frame's RGB565 data.
		rgbTexture.bind (1);
		// Uploads the current rgbBuffer on every call, even when no new frame has arrived. The
		// lock is the one onPreviewFrame holds while it fills rgbBuffer.
		synchronized(this)
		{
			Gdx.gl.glTexImage2D (GL20.GL_TEXTURE_2D, 0, GL20.GL_RGB, frameWidth, frameHeight, 0, GL20.GL_RGB, GL20.GL_UNSIGNED_SHORT_5_6_5, rgbBuffer);
		}
		Gdx.gl.glTexParameterf (GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
		Gdx.gl.glTexParameterf (GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
		Gdx.gl.glTexParameterf (GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
		Gdx.gl.glTexParameterf (GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);

		// We then make the shader current for all subsequent rendering calls.
		shader.begin ();
		
		// Telling the shader that the RGB texture is #1.
		shader.setUniformi ("rgb_texture", 1);
		mesh.render (shader, GL20.GL_TRIANGLES);
		shader.end ();
		
		// Unbinds the texture and makes unit 0 active again, so later drawing that assumes unit 0
		// is not affected.
		Gdx.gl.glBindTexture (GL20.GL_TEXTURE_2D, 0);
		Gdx.gl.glActiveTexture (GL20.GL_TEXTURE0);
    }
    
    /**
     * Waits until onPreviewFrame or stopPreview notifies. It then flips postChainIdx, so the next
     * frame goes into the other Mat, and analyses the Mat the preview just filled.
     */
    private class PostProcessWorker implements Runnable
    {
		public void run()
		{
			do
			{
				synchronized(AndroidCameraSurface.this)
				{
					try
					{
						AndroidCameraSurface.this.wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}					
					// And this is how we switch buffers: still under the lock, so the next frame
					// goes into the other Mat while this one is analysed.
					AndroidCameraSurface.this.postChainIdx = 1 - postChainIdx;
				}
				
				if(!stopThread)
				{
					// Skips analysis while that Mat has no data.
					if(!postFrameChain[postChainIdx].empty())
						AndroidCameraSurface.this.frameAnalysis(AndroidCameraSurface.this.postCameraFrame[postChainIdx]);
				}			
			}
			while(!stopThread);
		}    	
    }
}
