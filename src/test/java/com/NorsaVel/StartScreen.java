/*
 * Launches one screen the way the launcher would, then prints its title, the visible texts of each
 * row and the player line, and saves a PNG of the window. The launcher activities of this package
 * are resolved through the package manager and matched by class name against the screen property.
 * The matching screen is built with that intent, settled, and its decor view drawn into a
 * native-graphics bitmap at a 360 by 640 dp size.
 */
package com.NorsaVel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start example: the phone launches a screen from its launcher entry. Robolectric is the
 * phone and PhoneHost does the system's part. Run with -Dtest=StartScreen -Dscreen=NAME.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreen
{
    @Test
    public void start() throws Exception
    {
        // Audio294521 is used when no -Dscreen is given.
        String screen = System.getProperty("screen", "Audio294521");
        PhoneHost host = new PhoneHost();

        // The launcher entry of that screen, as the manifest declares it
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        Intent launch = null;
        // Matching on "." plus the name keeps a class whose name merely ends with it from
        // matching; if several entries match, the last one wins.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0))
            if (info.activityInfo.name.endsWith("." + screen))
                launch = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
        if (launch == null)
            throw new IllegalArgumentException("No launcher entry for " + screen);

        // The class comes from the resolved entry, so the screen is launched by the manifest's
        // name for it.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        host.settle();

        // The cast fails for a screen that is not an AppCompatActivity.
        System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); ++i)
            System.out.println("  " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<String>())));
        System.out.println("Player: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());

        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out window; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written relative to the working directory; mkdirs creates target/screenshots when it is
        // missing.
        File png = new File("target/screenshots/" + screen + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks depth-first in child order, collecting non-empty visible TextViews. Only each view's
     * own visibility is checked, so text inside a hidden parent is still listed.
     */
    private static List<String> texts(View view, List<String> out)
    {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
