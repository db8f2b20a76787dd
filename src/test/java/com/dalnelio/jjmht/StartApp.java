package com.dalnelio.jjmht;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (see README): runs the Shoutcast stand-in, launches the app from its launcher
 * intent, lets the list load, prints the texts on screen and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShoutcastStandIn standIn = new ShoutcastStandIn();
        standIn.start(8000);
        ServiceHost host = new ServiceHost();
        host.bindable(AudioService.class, "com.dalnelio.jjmht.audio.action.START");
        host.bindable(AudioCacheService.class, null);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The adapter stays null or empty until the list has loaded, so both checks are needed
        // before rows can be printed or drawn.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View root = screen.getWindow().getDecorView();
        print(root);
        // createBitmap throws when width or height is zero, so this depends on the layout pass
        // done by setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream fails if the target folder
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        host.destroy();
        standIn.stop();
    }

    private static void print(View view) {
        // View.isShown also checks ancestors, so a TextView inside a hidden ViewGroup is skipped
        // even though that group is still walked. TextViews with empty text are skipped too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
