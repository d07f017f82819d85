package com.prirara.ar.ui;

/**
 * A button that also owns its own nested, initially empty menu list.
 */
public class ButtonSubMenu extends Button {
    public MenuList subMenu = new MenuList();

    public ButtonSubMenu(String text, ButtonProcessor processor) {
        super(text);
        this.processor = processor;
    }
}
