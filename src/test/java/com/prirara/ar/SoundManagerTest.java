/*
 * Checks under Robolectric that SoundManager plays sounds by name, both from the bundled assets
 * and from a sounds folder, by inspecting the playbacks recorded by the SoundPool shadow. For the
 * folder case, Gdx.files is swapped for an AndroidFiles whose internal paths resolve under the
 * app's files directory, so the manager built meanwhile finds the files created there. The
 * original Gdx.files is restored in finally, so a failure cannot leave the swap in place for later
 * code.
 */
package com.prirara.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.files.FileHandle;
import com.prirara.ar.android.AppFixture;
import com.prirara.ar.android.ShadowAndroidGraphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class SoundManagerTest
{
	@Test
	public void soundsPlayByNameFromTheAssetsAndFromAFolder() throws Exception
	{
		AppFixture app = AppFixture.start();
		// The pool is read by reflection from libGDX's audio object, and playedSounds is the
		// shadow's own record of play calls, which grows with each one.
		ShadowSoundPool pool = shadowOf((SoundPool) AppFixture.field(Gdx.audio, "soundPool"));
		List<?> played = (List<?>) AppFixture.field(pool, "playedSounds");

		// The assets' sounds/knock.wav plays as "knock"; an unknown name only logs.
		SoundManager assets = new SoundManager();
		assets.play("knock");
		assertEquals(1, played.size());
		assets.play("nothing");
		assertEquals(1, played.size());
		// The failed lookup adds no playback and writes exactly one log entry under the
		// SoundManager tag.
		assertEquals(1, ShadowLog.getLogsForTag("SoundManager").size());

		// A folder sounds/hits/ of .wav files: each plays by its name less the last character.
		final File root = app.launcher.getFilesDir();
		File hits = new File(root, "sounds/hits");
		hits.mkdirs();
		File hit = new File(hits, "hit1.wav");
		File bell = new File(hits, "bell2.wav");
		hit.createNewFile();
		bell.createNewFile();
		Files files = Gdx.files;
		Gdx.files = new AndroidFiles(app.launcher.getAssets())
		{
			@Override
			public FileHandle internal(String path)
			{
				return absolute(new File(root, path).getPath());
			}
		};
		SoundManager folder;
		try
		{
			// The manager is built while the swapped file lookup is active, and is then played
			// after the swap is undone.
			folder = new SoundManager();
		}
		finally
		{
			Gdx.files = files;
		}
		folder.play("hits", "hit");
		assertTrue(pool.wasPathPlayed(hit.getPath()));
		// Playing hit must leave bell2.wav unplayed, which shows that only the named sound plays,
		// not the whole folder.
		assertFalse(pool.wasPathPlayed(bell.getPath()));
		folder.play("hits", "bell");
		assertTrue(pool.wasPathPlayed(bell.getPath()));
	}
}
