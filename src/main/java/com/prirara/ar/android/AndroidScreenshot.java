/*
 * Saves a capture of a libGDX frame buffer as a JPEG in the public Pictures directory, spreading
 * the work across render frames and low-priority background threads. TakeScreenshot claims the
 * single running slot through IsReady(true) and allocates the pixel buffer if it needs to.
 * StartReadPixels then arms rowsLeftToRead, and each later Update call on the GL thread reads one
 * slice of rows. After the last slice, a saver thread builds the bitmap, writes the file and
 * clears isRunning. The isRunning and rowsLeftToRead flags are handed between threads under
 * screenshotSync.
 */
package com.prirara.ar.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.prirara.ar.ScreenRotation;
import com.prirara.ar.Screenshot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AndroidScreenshot implements Screenshot {

	/**
	 * Holds RGBA bytes at 4 per pixel, with the bottom row first as glReadPixels returns them; it
	 * is reused by later captures of the same size.
	 */
	ByteBuffer buffer;
	Object screenshotSync = new Object();
	/**
	 * Set when TakeScreenshot claims a capture and cleared only by ScreenshotSaver, so only one
	 * capture runs at a time.
	 */
	boolean isRunning = false;
	
	int width;
	int height;
	
	ScreenRotation rotation;
	
	AndroidScreenshot(){}
	
	@Override
	public boolean IsReady() {
		return IsReady(false);
	}
	
	// When launch is set and no screenshot is running, marks a new one as running
	public boolean IsReady(boolean launch) {
		boolean ret;
		synchronized (screenshotSync) {
			if(!isRunning) {
				ret = true;
				if(launch) {
					isRunning = true;
				}
			}
			else {
				ret = false;
			}
				
			screenshotSync.notify();
		}
		return ret;
	}
	
	@Override
	public void TakeScreenshot(int width, int height, ScreenRotation rot) {
		if(IsReady(true)) {	
			this.width = width;
			this.height = height;
			
			rotation = rot;
			
			// The buffer is reused when its capacity matches, e.g. 640x480 needs 1,228,800 bytes;
			// otherwise the allocator thread creates one and starts the read itself.
			if((buffer != null) && (buffer.capacity() == width*height*4))
			{
				StartReadPixels();
			}
			else
			{
				InitbufferFirst();
			}
		}
	}
	
	void InitbufferFirst()
	{
		Thread alloc = new Thread(new BufferAllocator(), "buffer");
		alloc.setPriority(Thread.MIN_PRIORITY);
		alloc.start();
	}

	
	class BufferAllocator implements Runnable
	{	
		@Override
		public void run(){
			// Native byte order matters because GenerateBitmap reads this buffer back as ints.
			buffer = ByteBuffer.allocateDirect(width * height * 4);
			buffer.order(ByteOrder.nativeOrder());
			
			StartReadPixels();
		}
	}
	
	/**
	 * A nonzero value tells Update to keep reading; StartReadPixels resets it to the full height.
	 */
	int rowsLeftToRead = 0;
	final static int readNumSteps = 30;

	void StartReadPixels()
	{
		synchronized (screenshotSync) {
			rowsLeftToRead = height;
			screenshotSync.notify();
		}
	}
	
	// Reads the frame buffer in readNumSteps slices, one slice per call
	@Override
	public void Update(FrameBuffer backBuffer){
		boolean toContinue;
		synchronized (screenshotSync) {
			toContinue = (rowsLeftToRead > 0);
			screenshotSync.notify();
		}
		
		if(toContinue)
		{			
			// For a height of 480 this gives ceil(16.0) = 16 rows per slice; for 101 it gives
			// ceil(3.37) = 4.
			int continueNumRows = (int)Math.ceil(height / (float)readNumSteps);
			int rowsLeftAfterRead = rowsLeftToRead - continueNumRows;
			// The last slice is trimmed: with height 101 and 1 row left, 1 - 4 = -3, so only 1 row
			// is read.
			if(rowsLeftAfterRead < 0)
			{
				continueNumRows += rowsLeftAfterRead;
				rowsLeftAfterRead = 0;
			}
			
			// Rows are read from y = 0 upward: with height 480, the first call gives 480 - 464 -
			// 16 = 0 and the next gives 16.
			int continueY = height - rowsLeftAfterRead - continueNumRows;
			rowsLeftToRead = rowsLeftAfterRead;
		
			backBuffer.begin();
			Gdx.gl20.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);	//Требуется для чисел, не кратных 2, иначе можно оставить 4
			// Positioning at width*continueY*4 places each slice at its own row offset, so the
			// slices together fill the whole buffer.
			Gdx.gl20.glReadPixels(0, continueY, width, continueNumRows, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE,
					buffer.position(width * continueY *4));
			
			backBuffer.end();

			// Export starts only once the final slice has been read.
			if(rowsLeftAfterRead == 0)
				StartExporting();
		}
	}
	
	void StartExporting()
	{
		Thread save= new Thread(new ScreenshotSaver(), "screenshot");
		save.setPriority(Thread.MIN_PRIORITY);
		save.start();
	}
	
	class ScreenshotSaver implements Runnable
	{		
		@Override
		public void run(){
			// The exceptions are caught here, so isRunning is cleared even if writing the file
			// fails.
			Bitmap bmp = GenerateBitmap();	
			File file = GetNewFile();
			
			try {
				FileOutputStream out = new FileOutputStream(file);		
		      	bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		
		      	out.close();
		    }
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			synchronized (screenshotSync) {
				isRunning = false;
				screenshotSync.notify();
			}
		}
	}
	
	Bitmap GenerateBitmap()
	{
		Bitmap originalBitmap;	
		
		int[] pixels = new int[width * height];
		buffer.rewind();
		buffer.asIntBuffer().get(pixels);
		// RGB_565 drops alpha and stores each pixel in 16 bits.
		originalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		// Starting at the last row's offset with a stride of -width writes the rows last-first,
		// which undoes GL's bottom-up order.
		originalBitmap.setPixels(pixels, width * height - width, -width, 0, 0, width, height);	//Переворачиваем по вертикали
		
		// Swap the red and blue channels of every RGB565 pixel
		short[] shortarr = new short[width * height];
		ShortBuffer shortbuffer = ShortBuffer.wrap(shortarr);
		originalBitmap.copyPixelsToBuffer(shortbuffer);
		for(int i = 0; i < width * height; ++i) 
		{
			short pixel = shortarr[i];
			// The low 5 bits move to the top, the top 5 bits move to the bottom, and the 6 middle
			// bits (0x7e0) stay put, e.g. 0xF800 becomes 0x001F.
			short red = (short)((pixel & 0x1f) << 11);
			shortarr[i] = (short)((pixel & 0xf800) >> 11 | red | (pixel & 0x7e0));
		}					
		shortbuffer.rewind();
		originalBitmap.copyPixelsFromBuffer(shortbuffer);
		
		if(!rotation.isIdentity())
		{
			Matrix matrix = new Matrix();
			// Rotating by the negative angle undoes the screen rotation; the identity case skips
			// making a second bitmap.
			matrix.postRotate(-rotation.getValueDeg());
			originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
		}
		
		return originalBitmap;
	}
	
	private File GetNewFile()
	{
		File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		
		File destDir = new File(sdcard, "Udjat");
		destDir.mkdirs();
		String[] existingFiles = destDir.list();
		// Numbering starts at the folder's entry count and climbs until a name is free: with 3
		// entries, screenshot-003.jpg is tried first.
		int currScreenshotNum = (existingFiles != null) ? existingFiles.length : 0;

		while(true)
		{
			String destFileName = destDir.getPath() + File.separator + "screenshot-" + String.format("%03d", currScreenshotNum++);
			destFileName += ".jpg";
			
			File destFile = new File(destFileName);
			if(!destFile.exists())
			{
				try {
					// If creation fails, the error is only printed and the file is still returned.
					destFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return destFile;
			}		
		}	
	}
}
