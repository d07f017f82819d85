/*
 * Loads the wav sounds in the internal "sounds/" folder when constructed. A top-level wav becomes
 * one sound under its name without extension. A subdirectory becomes a group under the directory's
 * name, whose sounds are keyed by file name minus its last character. play(name) plays the single
 * sound or a random member of a group, and play(category, sound) plays one named member of a
 * group. release() disposes every sound and empties the map.
 */
package com.prirara.ar;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;

import java.util.HashMap;
import java.util.Map;

public class SoundManager
{
	public SoundManager()
	{
		FileHandle[] files = Gdx.files.internal("sounds/").list();
		for(int i = 0; i < files.length; i++)
			Load(files[i]);
	}
	
	public void release()
	{
		for(SoundPack sp : sounds.values())
			sp.release();
		
		sounds.clear();
	}
	
	Map<String, SoundPack> sounds = new HashMap<String, SoundPack>();
	
	public void play(String name)
	{
		SoundPack sp = sounds.get(name);
		if(sp != null)
			sp.play();
		else
		{
			// An unknown name only logs an error, while the two-argument play ignores an unknown
			// category silently.
			Gdx.app.error("SoundManager", "cannot find '"+name+"'");
		}
	}
	
	private boolean isSupportedFile(FileHandle file)
	{
		// The match is case-sensitive, so "HIT.WAV" is skipped.
		return file.extension().compareTo("wav") == 0;
	}
	
	/**
	 * Only a group reacts to this call, because for a single sound playSub does nothing.
	 */
	public void play(String category, String sound)
	{
		SoundPack sp = sounds.get(category);
		if(sp != null)
			sp.playSub(sound);
	}
	
	private void Load(FileHandle file)
	{
		if(file.isDirectory())
		{
			SoundMap sc = new SoundMap();
			FileHandle[] files = file.list();
			
			for(int j = 0; j < files.length; j++)
			{
				FileHandle snd_file = files[j];
				if(isSupportedFile(snd_file))
				{
					Sound snd = Gdx.audio.newSound(snd_file);
					if(snd != null)
					{
						String sname = snd_file.nameWithoutExtension();
						// Drops the last character of the name, so "hit1.wav" and "hit2.wav" are
						// both stored under "hit". A later file with the same trimmed name
						// replaces the earlier entry, which is disposed.
						sname = sname.substring(0, sname.length() - 1);
						Sound replaced = sc.put(sname, snd);
						if(replaced != null)
							replaced.dispose();
					}
				}
			}
			
			// A directory with no loadable wav adds no entry.
			if(!sc.isEmpty())
				sounds.put(file.name(), sc);
		}
		else
		{
			if(isSupportedFile(file))
			{
				Sound snd = Gdx.audio.newSound(file);
				if(snd != null)
				{
					UniqueSound us = new UniqueSound(snd);
					String name = file.nameWithoutExtension();
					sounds.put(name, us);
				}
			}
		}
	}
	
	interface SoundPack
	{
		public void play();
		public void release();
		public void playSub(String sub);
	}
	
	/**
	 * Holds one top-level sound, played at full volume.
	 */
	class UniqueSound implements SoundPack
	{
		Sound oneSound;
		
		public UniqueSound(Sound oneSound)
		{
			this.oneSound = oneSound;
		}
		
		public void play()
		{
			oneSound.play(1.0f);
		}
		
		public void release()
		{
			oneSound.dispose();
			oneSound = null;
		}

		public void playSub(String sound)
		{
			// Unsupported operation
		}
	}
	
	/**
	 * A directory's sounds, keyed by their trimmed names.
	 */
	class SoundMap extends HashMap<String, Sound> implements SoundPack
	{		
		public void play()
		{
			Object[] values = this.values().toArray();
			
			// MathUtils.random(n) is inclusive of n, so with 3 sounds the index is 0, 1 or 2.
			Sound snd = (Sound)values[MathUtils.random(values.length - 1)];
			snd.play(1.0f);
		}
		
		public void playSub(String sound)
		{
			Sound snd = this.get(sound);
			if(snd != null)
				snd.play(1.0f);
		}

		public void release()
		{
			for(Sound mus : this.values())
				mus.dispose();
			
			this.clear();
		}
	}
}
