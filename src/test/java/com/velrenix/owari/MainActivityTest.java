package com.velrenix.owari;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private String text(String name) {
        int id = main.getResources().getIdentifier(name, "id", main.getPackageName());
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsBoardAndOpensLevelScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        for (int side = 0; side < 2; side++) {
            for (int pit = 0; pit < 6; pit++) {
                assertEquals("4", text("button_" + side + "_" + pit));
            }
            assertEquals("0", text("result" + side));
        }
        Intent level = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NewGame.class.getName(), level.getComponent().getClassName());
    }
}
