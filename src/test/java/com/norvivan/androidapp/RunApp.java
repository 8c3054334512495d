/*
 * Launches the app's launcher activity once under Robolectric, outside the JUnit suite. It prints
 * the window's view tree and saves a PNG of it. main starts the backend, runs the Launch class
 * through JUnitCore so the Robolectric runner builds the Android environment, and turns the result
 * into the process exit code.
 */
package com.norvivan.androidapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.norvivan.backend.Backend;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Starts the app" outside the test suite: resolves the launcher activity from the manifest,
 * launches it on Robolectric's Android 15 runtime, prints the view tree and renders a PNG. The backend stand-in
 * (stubs/backend) is started first.
 * Run with: mvn test-compile exec:exec@run-app
 */
public class RunApp {
  public static void main(String[] args) {
    // The backend must be up before the activity starts, since the app may call it while
    // launching.
    Backend.start();
    Result result = JUnitCore.runClasses(Launch.class);
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    // Exit code 0 only when the launch test passed; every failure's trace is printed first.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /**
   * NATIVE graphics mode makes drawing produce real pixels, which the screenshot depends on.
   */
  @RunWith(RobolectricTestRunner.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public static class Launch {
    @Test
    public void launch() throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      // The activity class comes from the manifest's launcher entry, so nothing here names it.
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      Class<? extends Activity> cls;
      try {
        cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      } catch (ClassNotFoundException e) {
        throw new AssertionError("The launcher " + e.getMessage() + " is not in the build yet (pom: app.excluded)");
      }
      // setup runs create, start, resume and the first layout, and visible attaches the window, so
      // the decor view has a real size for the bitmap.
      Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
      View root = activity.getWindow().getDecorView();
      System.out.println("Launched " + cls.getName() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
      dump(root, "  ");
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // The system property "screenshot" overrides the output path.
      String out = System.getProperty("screenshot", "target/app-screenshot.png");
      try (FileOutputStream os = new FileOutputStream(out)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
      }
      System.out.println("Screenshot: " + out);
    }

    private static void dump(View v, String indent) {
      // Only views with a positive id get a name, taken from their resource entry.
      String id = v.getId() > 0 ? " #" + safeName(v) : "";
      String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
      System.out.println(indent + v.getClass().getSimpleName() + id + text);
      if (v instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
      }
    }

    /**
     * Ids that have no resource entry, such as generated ones, fall back to their hex value.
     */
    private static String safeName(View v) {
      try {
        return v.getResources().getResourceEntryName(v.getId());
      } catch (RuntimeException e) {
        return Integer.toHexString(v.getId());
      }
    }
  }
}
