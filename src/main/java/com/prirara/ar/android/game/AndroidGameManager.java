/*
 * Game manager that installs an AndroidGameFactory as its factory when constructed.
 */
package com.prirara.ar.android.game;

import com.prirara.ar.game.GameManager;

public class AndroidGameManager extends GameManager {
	
	public AndroidGameManager() {
		super();

		setFactory(new AndroidGameFactory());
	}

}
