/*
 * Starts MainActivity with a plain Robolectric launch, not through Device.launch, and checks the
 * first screen it lands on: the Downloads toolbar title, a DrawerLayout, the checked Downloads
 * drawer item and FrgntDownloads in the content frame.
 */
package com.selbeto.downloadkeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import com.selbeto.downloadkeek.fragment.FrgntDownloads;
import com.selbeto.downloadkeek.fragment.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Device.prepare();
    }

    @Test
    public void startsOnDownloadsWithToolbarAndDrawer() {
        // setup() takes the activity through create, start and resume before Device.settle and the
        // view lookups run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.settle();

        assertEquals("Downloads", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_downloads).isChecked());
        // The fragment is read from the framework fragment manager, so a fragment added through
        // the support library's manager would not be found here.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FrgntDownloads);
    }
}
