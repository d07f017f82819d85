/*
 * Android subclass of GameFactory that adds nothing; AndroidGameManager installs it.
 */
package com.prirara.ar.android.game;

import com.prirara.ar.game.GameFactory;

public class AndroidGameFactory extends GameFactory {

}
