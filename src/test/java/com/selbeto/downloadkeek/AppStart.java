/*
 * Runs the app once under Robolectric with native graphics and prints what a user would see,
 * steered by system properties rather than checked by assertions. Device.prepare sets up storage,
 * permission and network before MainActivity is built. After each step, Device.settle lets the
 * background checks finish before anything is read. print and texts then walk the content frame's
 * view tree, turning each list into one line per row.
 */
package com.selbeto.downloadkeek;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbeto.downloadkeek.adapter.ItemLinks;
import com.selbeto.downloadkeek.fragment.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start: MainActivity launched as the device would, with -Dshare="text" as a shared
 * text and -Dscreen=downloads|file|add|setting|info as the drawer item opened. It prints the
 * toolbar title and what the screen shows; -Dpng=FILE writes a picture of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device.prepare();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String share = System.getProperty("share");
        if (share != null && !share.isEmpty()) {
            // A non-empty share replaces the plain launch with the same ACTION_SEND intent that
            // Device.share builds.
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        Device.settle();

        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            // The drawer item's id is found by name, so -Dscreen=file looks up R.id.nav_file. The
            // item is then passed straight to onNavigationItemSelected instead of being tapped as
            // in Device.open.
            int id = activity.getResources().getIdentifier("nav_" + screen, "id", activity.getPackageName());
            activity.onNavigationItemSelected(((android.support.design.widget.NavigationView)
                    activity.findViewById(R.id.nav_view)).getMenu().findItem(id));
            Device.settle();
        }

        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        print(activity.findViewById(R.id.content_frame), "");

        String png = System.getProperty("png");
        if (png != null && !png.isEmpty()) {
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so the picture covers the whole
            // window, toolbar included.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + png);
        }
        // Takes the activity through the rest of its lifecycle so it is torn down before the test
        // ends.
        controller.pause().stop().destroy();
    }

    /**
     * A list prints one line per row; other views print their visible texts.
     */
    private static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            Adapter adapter = ((ListView) view).getAdapter();
            ListView list = (ListView) view;
            // Child 0 is printed as views, and it is the header when the list sits at its top.
            // Rows from position 1 on come from the adapter, so rows not laid out on screen are
            // printed too.
            if (list.getChildCount() > 0) print(list.getChildAt(0), indent);
            for (int i = 1; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                // Only ItemLinks rows are printed; any other adapter item is passed over.
                if (item instanceof ItemLinks) {
                    ItemLinks info = (ItemLinks) item;
                    System.out.println(indent + "- " + info.getName() + " | " + info.getMime() + " | "
                            + info.getState() + " | " + info.getSize() + " bytes | error " + info.getError());
                }
            }
        } else if (view instanceof RecyclerView) {
            // A RecyclerView prints only the rows it has laid out as children, each joined into
            // one line by texts.
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                System.out.println(indent + "- " + row);
            }
        } else if (view instanceof TextView) {
            // EditText and CompoundButton are TextViews, so they are marked here: brackets round
            // an edit field, "(x) " or "( ) " before a checkable button. An empty text prints
            // nothing.
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            if (view instanceof EditText) shown = "[" + shown + "]";
            if (view instanceof CompoundButton) shown = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + shown;
            if (!shown.isEmpty()) System.out.println(indent + shown);
        } else if (view instanceof ViewGroup) {
            // ListView and RecyclerView are ViewGroups too, so this branch must stay after theirs.
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    private static void texts(View view, StringBuilder row) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Texts are joined in tree order, so two texts "a" and "b" give "a | b".
            row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), row);
        }
    }
}
