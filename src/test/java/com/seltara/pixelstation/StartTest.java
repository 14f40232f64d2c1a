/*
 * Checks the activity that AppTest launches: its tab bar, the image permission it requests at
 * start, the welcome dialog's first two choices, and the about tab's links.
 */
package com.seltara.pixelstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

/** Job 1, the start, and job 19, the about tab. */
public class StartTest extends AppTest {
    @Test
    public void startShowsFourIconTabsAndWelcome() {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) assertTrue(tabs.getTabAt(i).getCustomView() != null);
        // Robolectric's shadow keeps only the most recent permission request, and only the first
        // permission in that request is compared.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(dialog().isShowing());
        ListAdapter items = dialog().getListView().getAdapter();
        // Choices are read by position from the dialog's list adapter, so New must stay first and
        // Open second.
        assertEquals("New", items.getItem(0).toString());
        assertEquals("Open", items.getItem(1).toString());
    }

    @Test
    public void aboutTabLinksTheStudioAndSupportMail() {
        TextView studio = activity.findViewById(R.id.studio_s_textView);
        TextView email = activity.findViewById(R.id.email_textView);
        // Taking index zero of the spans array throws if the text has no URLSpan, which also fails
        // the test.
        assertEquals("https://studio.example/apps", ((Spanned) studio.getText()).getSpans(0, studio.length(), URLSpan.class)[0].getURL());
        // Only a prefix is matched, so query parameters may follow the address.
        assertTrue(((Spanned) email.getText()).getSpans(0, email.length(), URLSpan.class)[0].getURL().startsWith("mailto:support@studio.example"));
        // Without a LinkMovementMethod, the spans would still show but tapping them would not open
        // the links.
        assertTrue(studio.getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(email.getMovementMethod() instanceof LinkMovementMethod);
    }
}
