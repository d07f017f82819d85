/*
 * Builds and drives a touch menu of text buttons. Init fills a main list with one button per
 * GamePhase, then adds two sub-menu buttons; OnStartTouch and OnRenderTexts then hit-test and draw
 * whichever list is current. Every action and every on/off state goes through the listener, which
 * must be set before Init because Init reads the starting toggle states from it. Buttons keep
 * their enum ordinal in userData and handlers map it back through values(), so button order
 * follows enum declaration order.
 */
package com.prirara.ar.ui;

import com.badlogic.gdx.math.Rectangle;
import com.prirara.ar.CameraFeatures;

/**
 * The debug menu: a main list with one entry per game phase and two sub menus, one toggling the
 * camera features and one toggling the debug options. The listener does the work and keeps the
 * states; each button keeps the ordinal of its phase, feature or option in userData.
 */
public class MenuManager {
    public enum GamePhase {
        IDLE_FRONT_CAM,
        IDLE_BACK_CAM,
        I_INTRO,
        II_MAGIC_STICK,
        III_ADVANCED_MAGIC,
        IV_INCANTATION
    }

    public enum DebugOption {
        TOUCH_SWITCH_CAM,
        TOUCH_TEST_SOUND,
        TOUCH_SCREENSHOT,
        TOUCH_PARTICLES,
        ENABLE_PARTICLES_ORIENTATION,
        ENABLE_PARTICLES_ON_STAR,
        FORCE_PARTICLES_ON_STAR,
        INCRUSTATION_3D,
        STEADY_HORIZONTAL_CHECK,
        STEADY_VERTICAL_CHECK
    }

    public interface MenuListener {
        public void StartGameFlow(GamePhase phase);
        public void SetCameraFeatureEnabled(CameraFeatures.FeatureType featureType, boolean active);
        public boolean IsCameraFeatureEnabled(CameraFeatures.FeatureType featureType);
        public void SetDebugOptionEnabled(DebugOption debugOption, boolean active);
        public boolean IsDebugOptionEnabled(DebugOption debugOption);
        public void RenderMenuEntry(float posx, float posy, float width, float height, String text, boolean active);
    }

    /**
     * Never null-checked: Init, the toggle handlers and OnRenderTexts all call it directly.
     */
    public MenuListener listener = null;

    private MenuList mainMenu = new MenuList();
    /**
     * OpenSubMenu and BackToMainMenu switch this list; touch and render only ever act on it.
     */
    private MenuList currentMenu = mainMenu;
    private Rectangle layoutRect = new Rectangle();

    /**
     * The main list is reset before buttons are added, while both sub-menus are created afresh on
     * each call. With six phases, the features sub-menu lands at main index 6 and the options
     * sub-menu at index 7.
     */
    public void Init() {
        mainMenu.Reset();
        for (GamePhase phase : GamePhase.values()) {
            mainMenu.AddButton(new Button(phase.name(), new Button.ButtonProcessor() {
                public boolean OnActivated(Button button) {
                    listener.StartGameFlow(GamePhase.values()[button.userData]);
                    return false;
                }
            }, phase.ordinal()));
        }

        ButtonSubMenu features = new ButtonSubMenu("CAMERA FEATURES", new OpenSubMenu());
        for (CameraFeatures.FeatureType featureType : CameraFeatures.FeatureType.values()) {
            Button toggle = new Button(featureType.name(), new Button.ButtonProcessor() {
                public boolean OnActivated(Button button) {
                    CameraFeatures.FeatureType feat = CameraFeatures.FeatureType.values()[button.userData];
                    // The new state negates what the listener reports rather than the button's own
                    // flag, so it stays correct if the state was changed elsewhere.
                    boolean active = !listener.IsCameraFeatureEnabled(feat);
                    listener.SetCameraFeatureEnabled(feat, active);
                    return active;
                }
            }, featureType.ordinal());
            toggle.activated = listener.IsCameraFeatureEnabled(featureType);
            features.subMenu.AddButton(toggle);
        }
        // With ten FeatureType constants, BACK sits at index 10; the options sub-menu also has ten
        // entries, so its BACK is at index 10 too.
        features.subMenu.AddButton(new Button("BACK", new BackToMainMenu()));
        mainMenu.AddButton(features);

        ButtonSubMenu options = new ButtonSubMenu("DEBUG OPTIONS", new OpenSubMenu());
        for (DebugOption debugOption : DebugOption.values()) {
            Button toggle = new Button(debugOption.name(), new Button.ButtonProcessor() {
                public boolean OnActivated(Button button) {
                    DebugOption option = DebugOption.values()[button.userData];
                    boolean active = !listener.IsDebugOptionEnabled(option);
                    listener.SetDebugOptionEnabled(option, active);
                    return active;
                }
            }, debugOption.ordinal());
            toggle.activated = listener.IsDebugOptionEnabled(debugOption);
            options.subMenu.AddButton(toggle);
        }
        options.subMenu.AddButton(new Button("BACK", new BackToMainMenu()));
        mainMenu.AddButton(options);

        currentMenu = mainMenu;
    }

    /**
     * Activates the button of the current menu under the touch, if any.
     */
    public void OnStartTouch(float x, float y, float width, float height) {
        // The first button whose placed rect contains the touch wins. The break also matters
        // because activating a button may switch currentMenu, which would change the list during
        // the loop.
        for (Button button : currentMenu.buttonList) {
            if (placeButton(button, width, height).contains(x, y)) {
                button.OnActivated();
                break;
            }
        }
    }

    public void OnRenderTexts(float width, float height) {
        for (Button button : currentMenu.buttonList) {
            Rectangle rect = placeButton(button, width, height);
            // The listener receives the rect's centre. For example, a 200x40 rect at (-100,-20) on
            // an 800x480 screen with menuPos (0,0) is placed at (300,220) and drawn centred at
            // (400,240).
            listener.RenderMenuEntry(rect.x + rect.width * 0.5f, rect.y + rect.height * 0.5f,
                    rect.width, rect.height, button.text, button.activated);
        }
    }

    /**
     * The button's rect centred on the layout, moved by the list's menuPos.
     */
    private Rectangle placeButton(Button button, float width, float height) {
        // Returns the single shared layoutRect, which is overwritten on every call, so callers
        // must use it before placing the next button.
        layoutRect.set(button.rect);
        layoutRect.x += width * 0.5f + currentMenu.menuPos.x;
        layoutRect.y += height * 0.5f + currentMenu.menuPos.y;
        return layoutRect;
    }

    private class OpenSubMenu implements Button.ButtonProcessor {
        public boolean OnActivated(Button button) {
            // Only ButtonSubMenu buttons get this processor, so the cast holds.
            currentMenu = ((ButtonSubMenu) button).subMenu;
            return false;
        }
    }

    private class BackToMainMenu implements Button.ButtonProcessor {
        public boolean OnActivated(Button button) {
            currentMenu = mainMenu;
            return false;
        }
    }
}
