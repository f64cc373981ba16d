/*
 * Exercises the smart-tag screens against local servers: listing, adding, details on a map,
 * refreshing a tag's position and removing a tag. Each test signs up a user, drives the screens
 * through Robolectric, and checks both the views and the tag list that api().getTags() returns.
 * Screens that a click starts are obtained with open, and confirmation dialogs are answered with
 * press.
 */
package com.zalrivik.app;

import static com.zalrivik.app.CompanyListActivityTest.dialog;
import static com.zalrivik.app.CompanyListActivityTest.texts;
import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.map;
import static com.zalrivik.app.LocalServers.open;
import static com.zalrivik.app.LocalServers.press;
import static com.zalrivik.app.LocalServers.text;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.Marker;
import com.zalrivik.app.models.AddTagRequest;
import com.zalrivik.app.models.TagIdBody;
import com.zalrivik.app.models.UpdateLocationRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmartTagActivityTest {

    @Before
    public void setUp() throws Exception {
        // Run before each test, so the servers are up before signUp.
        LocalServers.start();
    }

    @Test
    public void anAddedTagIsListedThenItsDetailsShowItOnTheMapRefreshAndRemoveIt() throws Exception {
        LocalServers.signUp("Tess Tagger");
        // The user's own position is set to (-9.41, 147.16) at Gordons. The refresh later is
        // expected to move the tag to that position.
        call(api().updateLocation(new UpdateLocationRequest(-9.41, 147.16, "Gordons", 0f)));
        ActivityController<SmartTagActivity> c = Robolectric.buildActivity(SmartTagActivity.class).setup();
        SmartTagActivity tags = c.get();
        LinearLayout rows = tags.findViewById(R.id.layoutTagsList);
        waitFor(() -> texts(rows).startsWith("No tags added yet."));

        tags.findViewById(R.id.btnAddTag).performClick();
        // The AddTagActivity that the button started, built from its intent.
        AddTagActivity add = open(tags, AddTagActivity.class);
        ((EditText) add.findViewById(R.id.etTagName)).setText("School bag");
        ((LinearLayout) add.findViewById(R.id.layoutIcons)).getChildAt(0).performClick();
        ((LinearLayout) add.findViewById(R.id.layoutTagTypes)).getChildAt(0).performClick();
        ((EditText) add.findViewById(R.id.etLocationName)).setText("Waigani");
        ((EditText) add.findViewById(R.id.etLat)).setText("-9.43");
        ((EditText) add.findViewById(R.id.etLng)).setText("147.18");
        // The first icon and the first type chosen above are the ones the later texts show as 🎒
        // and MILI GPS Tag.
        add.findViewById(R.id.btnSaveTag).performClick();
        waitFor(add::isFinishing);
        assertEquals("Tag added successfully!", ShadowToast.getTextOfLatestToast());

        // The list is expected to reload on resume. Pausing and resuming brings the new tag in
        // without rebuilding the screen.
        c.pause().resume();
        waitFor(() -> texts(rows).startsWith("🎒"));
        // The row's text joins its child texts: icon, name, type, place, battery and signal. A new
        // tag starts at 100% and Strong.
        assertEquals("🎒 School bag MILI GPS Tag 📍 Waigani 🔋 100% 📶 Strong", texts(rows));
        // One tag that is active at 100% gives total 1, active 1 and an average of 100%.
        assertEquals("1 1 100%", text(tags, R.id.tvTotalTags) + " " + text(tags, R.id.tvActiveTags) + " "
                + text(tags, R.id.tvAvgBattery));

        rows.getChildAt(0).performClick();
        TagDetailsActivity details = open(tags, TagDetailsActivity.class);
        waitFor(() -> text(details, R.id.tvTagName).equals("School bag"));
        assertEquals("🎒 MILI GPS Tag 100% Strong 📍 Waigani", text(details, R.id.tvTagIcon) + " "
                + text(details, R.id.tvTagType) + " " + text(details, R.id.tvBattery) + " "
                + text(details, R.id.tvSignal) + " " + text(details, R.id.tvLocationName));
        // The details map has one marker at the tag's saved latitude, -9.43.
        Marker marker = map(details).getMarkers().get(0);
        assertEquals("School bag", marker.getTitle());
        assertEquals(-9.43, marker.getPosition().latitude, 1e-9);

        // Refresh moves the tag to the user's position, -9.41, on screen, on the map and on the
        // server.
        details.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> text(details, R.id.tvLocationName).equals("📍 Gordons"));
        assertEquals(-9.41, map(details).getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(-9.41, call(api().getTags()).tags.get(0).lat, 1e-9);

        // Removing needs the positive button. The screen finishes and the server list is then
        // empty.
        details.findViewById(R.id.btnRemoveTag).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(details::isFinishing);
        assertEquals("Tag removed", ShadowToast.getTextOfLatestToast());
        assertTrue(call(api().getTags()).tags.isEmpty());
    }

    @Test
    public void aTagAlreadyRemovedElsewhereIsNotReportedAsRemoved() throws Exception {
        LocalServers.signUp("Tim Twice");
        AddTagRequest keys = new AddTagRequest();
        keys.name = "Keys";
        call(api().addTag(keys));
        int id = call(api().getTags()).tags.get(0).id;
        // Opened directly, with the tag id in the "tagId" extra.
        TagDetailsActivity details = Robolectric.buildActivity(TagDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TagDetailsActivity.class).putExtra("tagId", id)).setup().get();
        waitFor(() -> text(details, R.id.tvTagName).equals("Keys"));
        call(api().removeTag(new TagIdBody(id)));

        details.findViewById(R.id.btnRemoveTag).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Waits for any toast rather than for finishing, because on failure the screen must stay
        // open.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to remove tag", ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());
    }
}
