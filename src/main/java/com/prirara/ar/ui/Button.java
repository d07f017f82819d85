/*
 * Holds a menu button's label, screen rectangle, optional callback and integer tag; activating it
 * records whether the activation was handled, and Reset clears that record.
 */
package com.prirara.ar.ui;

import com.badlogic.gdx.math.Rectangle;

public class Button {
    public interface ButtonProcessor {
        public boolean OnActivated(Button button);
    }

    public Rectangle rect = new Rectangle();
    public ButtonProcessor processor = null;
    /**
     * Set by OnActivated and cleared only by Reset.
     */
    public boolean activated = false;
    public int userData = 0;
    public String text = null;

    public Button(String text) {
        this.text = text;
    }

    public Button(String text, ButtonProcessor processor) {
        this.text = text;
        this.processor = processor;
    }

    public Button(String text, ButtonProcessor processor, int userData) {
        this.text = text;
        this.processor = processor;
        this.userData = userData;
    }

    public void OnActivated() {
        // With a processor the flag takes the callback's return value; without one, activation
        // always counts as handled.
        if (processor != null) {
            activated = processor.OnActivated(this);
        } else {
            activated = true;
        }
    }

    public void Reset() {
        activated = false;
    }
}
