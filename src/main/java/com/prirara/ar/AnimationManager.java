/*
 * Loads every subdirectory of the internal "sprites/" folder as a frame animation when
 * constructed, keyed by the directory's own name, and returns them by name. Each file in a
 * directory becomes one texture frame, ordered by case-insensitive path and played once through.
 * release() disposes every frame's texture and empties the map, so GetAnimation then returns null
 * for every name.
 */
package com.prirara.ar;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class AnimationManager
{
	private Comparator<FileHandle> FileNameComparator = new PathComparator();
	
	class PathComparator implements Comparator<FileHandle>
	{
		public int compare(FileHandle file1, FileHandle file2)
		{
			// Comparison is on the lowercased text, not on numbers, so "a10.png" sorts before
			// "a2.png".
			return file1.path().toLowerCase().compareTo(file2.path().toLowerCase());
		}
	}
	
	public AnimationManager()
	{
		FileHandle[] files = Gdx.files.internal("sprites/").list();
		for(int i = 0; i < files.length; i++)
			if(files[i].isDirectory())
				LoadAnimation(files[i]);
	}
	
	public void release()
	{
		for(Animation anim : anims.values())
			if(anim != null)
			{
				TextureRegion[] regions = anim.getKeyFrames();
				for(int j = 0; j < regions.length; j++)
					regions[j].getTexture().dispose();
			}
		
		anims.clear();
	}
	
	Map<String, Animation> anims = new HashMap<String, Animation>();
	
	public Animation GetAnimation(String name)
	{
		return anims.get(name);
	}
	
	private void LoadAnimation(FileHandle file)
	{
		FileHandle[] files = file.list();
		// An empty directory adds no entry, so GetAnimation returns null for its name.
		if(files.length == 0)
			return;
		
		Arrays.sort(files, FileNameComparator);
		
		TextureRegion[] frames = new TextureRegion[files.length];
		int i = 0;
		for(int j = 0; j < files.length; j++)
		{
			FileHandle png = files[j];			
			Texture lastFrame = new Texture(png);
			frames[i++] = new TextureRegion(lastFrame);			
		}
		
		// Each frame lasts 0.025 seconds, so a 40-file directory plays for one second.
		Animation anim = new Animation(0.025f, frames);
		anim.setPlayMode(Animation.PlayMode.NORMAL);
		String name = file.name();
		anims.put(name, anim);	
	}
}
