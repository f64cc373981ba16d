package com.zalrivik.app;

import static com.zalrivik.app.FriendsActivityTest.as;
import static com.zalrivik.app.FriendsActivityTest.befriend;
import static com.zalrivik.app.LocalServers.api;
import static com.zalrivik.app.LocalServers.call;
import static com.zalrivik.app.LocalServers.signUp;
import static com.zalrivik.app.LocalServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.zalrivik.app.models.SendFriendRequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddFriendActivityTest {

    @Before
    public void setUp() throws Exception {
        LocalServers.start();
    }

    @Test
    public void searchShowsEachUsersStatusThenAddsOneAndCancelsAnother() throws Exception {
        FirebaseUser me = signUp("Ray Quill"), ada = signUp("Ada Quill"), ben = signUp("Ben Quill"),
                cy = signUp("Cy Quill"), di = signUp("Di Quill");
        befriend(me, ada);
        as(cy);
        call(api().sendFriendRequest(new SendFriendRequestBody(me.getUid())));
        as(me);
        call(api().sendFriendRequest(new SendFriendRequestBody(ben.getUid())));

        AddFriendActivity screen = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etSearch)).setText(" quill ");
        screen.findViewById(R.id.btnSearch).performClick();
        LinearLayout results = screen.findViewById(R.id.layoutResults);
        waitFor(() -> results.getChildCount() == 4 && !action(results, 3).getText().toString().equals("..."));
        assertEquals("Ada Quill", ((TextView) ((LinearLayout) results.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("Connected", action(results, 0).getText().toString());
        assertEquals("Cancel", action(results, 1).getText().toString());
        assertEquals("Respond", action(results, 2).getText().toString());
        assertEquals("Add", action(results, 3).getText().toString());

        action(results, 3).performClick();
        waitFor(() -> action(results, 3).getText().toString().equals("Cancel"));
        assertEquals("Friend request sent", ShadowToast.getTextOfLatestToast());
        action(results, 1).performClick();
        waitFor(() -> action(results, 1).getText().toString().equals("Add"));
        assertEquals("Request cancelled", ShadowToast.getTextOfLatestToast());

        assertEquals("requested", call(api().checkUserStatus(di.getUid())).status);
        assertEquals("none", call(api().checkUserStatus(ben.getUid())).status);
    }

    @Test
    public void myQrCodeCarriesMyUidAndNameAndAScannedCodeSendsARequest() throws Exception {
        FirebaseUser kim = signUp("Kim Vale"), me = signUp("Lou Park");
        AddFriendActivity screen = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        screen.findViewById(R.id.btnMyQR).performClick();
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.sectionMyQR).getVisibility());
        TextView name = screen.findViewById(R.id.tvMyName);
        waitFor(() -> name.getText().toString().equals("Lou Park"));
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivMyQRCode)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        assertEquals("zalrivik:" + me.getUid(), content);

        scan(screen, "zalrivik:" + kim.getUid());
        waitFor(() -> "Friend request sent".equals(ShadowToast.getTextOfLatestToast()));
        as(kim);
        assertEquals(me.getUid(), call(api().getFriendRequests()).requests.get(0).from_uid);
    }

    @Test
    public void scannedCodesThatAreForeignMineOrUnknownSendNothing() throws Exception {
        FirebaseUser me = signUp("Max Roe");
        AddFriendActivity screen = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        scan(screen, "https://example.test/x");
        assertEquals("This is not a PNG Safe QR code", ShadowToast.getTextOfLatestToast());
        scan(screen, "zalrivik:" + me.getUid());
        assertEquals("You cannot scan your own QR code", ShadowToast.getTextOfLatestToast());
        scan(screen, "zalrivik:nobody-here");
        waitFor(() -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("none", call(api().checkUserStatus("nobody-here")).status);
    }

    @Test
    public void anEmptySearchIsRefusedAndNothingIsListed() throws Exception {
        signUp("Ned Fox");
        AddFriendActivity screen = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etSearch)).setText("   ");
        screen.findViewById(R.id.btnSearch).performClick();
        assertEquals("Enter a name or email", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.layoutResults)).getChildCount());
    }

    private static TextView action(LinearLayout results, int row) {
        return (TextView) ((LinearLayout) results.getChildAt(row)).getChildAt(2);
    }

    /** Taps Scan QR and hands back what the scanner app read. */
    private static void scan(Activity screen, String contents) {
        screen.findViewById(R.id.btnScanQR).performClick();
        ShadowActivity.IntentForResult req = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), req.intent.getComponent().getClassName());
        assertTrue(req.intent.getStringExtra("PROMPT_MESSAGE").contains("QR"));
        shadowOf(screen).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }
}
