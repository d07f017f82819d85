/*
 * Stacks added buttons downward in equal 200-by-40 rectangles; Reset empties the list and restores
 * the starting slot and a zero menuPos.
 */
package com.prirara.ar.ui;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

public class MenuList {
    public ArrayList<Button> buttonList = new ArrayList<Button>();
    public Vector2 menuPos = new Vector2();

    private float buttonWidth = 200;
    private float buttonHeight = 40;
    private Rectangle buttonRect = new Rectangle();

    public MenuList() {
        Reset();
    }

    public void AddButton(Button button) {
        // The starting slot has y -20, so the first add gives y -60 and menuPos.y 20, and the
        // second gives y -100 and 40.
        buttonRect.y -= buttonRect.height;
        menuPos.y += buttonRect.height * 0.5f;

        button.rect.set(buttonRect);
        buttonList.add(button);
    }

    public void Reset() {
        buttonList.clear();

        buttonRect.set(-buttonWidth * 0.5f, -buttonHeight * 0.5f, buttonWidth, buttonHeight);
        menuPos.set(Vector2.Zero);
    }
}
