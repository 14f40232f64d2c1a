package com.seltara.pixelstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void startShowsFourIconTabsAndWelcome() {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) assertTrue(tabs.getTabAt(i).getCustomView() != null);
        assertTrue(dialog().isShowing());
        ListAdapter items = dialog().getListView().getAdapter();
        assertEquals("New", items.getItem(0).toString());
        assertEquals("Open", items.getItem(1).toString());
    }
}
