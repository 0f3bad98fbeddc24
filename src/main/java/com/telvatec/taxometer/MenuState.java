/*
 * Holds which flipper screen is shown plus the running screen's form values, and is Serializable
 * so it can be saved and restored with the activity. setScreen records the screen being left, and
 * goBack returns to it. rememberChild and currentScreen track the flipper child apart from screen.
 */
package com.telvatec.taxometer;

import java.io.Serializable;

/**
 * The screen shown and the form state that survive recreation.
 */
public class MenuState implements Serializable {
    public enum MenuScreen {
        START, RUNNING, SUMMARY, SETTINGS, ABOUT, MAP;

        // The screen's child in the ViewFlipper viewswitcher.
        public int flipperIndex() {
            // Relies on the enum order matching the flipper's child order, so START is child 0 and
            // MAP child 5.
            return ordinal();
        }
    }

    public MenuScreen screen = MenuScreen.START;
    private MenuScreen previousScreen = MenuScreen.START;
    private int shownChild = 0;

    public int selectedRowId;
    public int selectedFieldId;
    public boolean inCity = true;
    public boolean continuousCounting;
    public int tickCount;
    public double distance;
    public int priceZl, priceGr;

    public void setScreen(MenuScreen newScreen) {
        previousScreen = screen;
        screen = newScreen;
    }

    // Settings, about and map return to the screen they were opened from.
    public void goBack() {
        setScreen(previousScreen);
    }

    // Keeps the child shown before the flipper switches to another one.
    public void rememberChild(int child) {
        if (child != screen.flipperIndex()) shownChild = child;
    }

    public MenuScreen currentScreen() {
        return MenuScreen.values()[shownChild];
    }
}
