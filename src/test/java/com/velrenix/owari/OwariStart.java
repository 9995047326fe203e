package com.velrenix.owari;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: Robolectric is the host. Launches the launcher activity as Android's
 * launcher does, runs the level screen that it starts for a result, picks a level, hands the
 * result back and draws each screen into target/level.png and target/board.png.
 * Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwariStart {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velrenix.owari");
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        Intent levelIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity level = Robolectric.buildActivity(NewGame.class, levelIntent).setup().get();
        draw(level, "level.png");
        ((RadioButton) level.findViewById(R.id.level2)).setChecked(true);
        level.findViewById(R.id.action_go).performClick();
        shadowOf(main).receiveResult(levelIntent, shadowOf(level).getResultCode(),
                shadowOf(level).getResultIntent());
        draw(main, "board.png");
    }

    private static void draw(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drew target/" + name);
    }
}
