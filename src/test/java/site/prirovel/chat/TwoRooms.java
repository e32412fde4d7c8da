package site.prirovel.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import example.relay.Relay;

/** Two people on one phone's process, joined through the relay and Tor stand-ins as the app joins them. */
abstract class TwoRooms {
    Relay relay;
    AppStart.Device device;
    MainActivity owner, guest;

    @Before public void launchBoth() throws Exception {
        relay = new Relay();
        device = new AppStart.Device();
        owner = device.launch();
        guest = device.launch();
    }

    @After public void closeBoth() throws Exception {
        device.close();
        relay.close();
    }

    static void tap(MainActivity activity, String label) {
        TextView view = AppStart.button(activity, label);
        assertTrue("no " + label, view != null && view.performClick());
    }

    /** The first shown view with this content description, as icon buttons and images have no label. */
    static View described(View root, String description) {
        return AppStart.first(root, View.class, view -> description.contentEquals(String.valueOf(view.getContentDescription())));
    }

    static void tapIcon(MainActivity activity, String description) {
        View found = described(activity.getWindow().getDecorView(), description);
        assertTrue("no " + description, found != null && found.performClick());
    }

    /** Picks an item of the room menu by its position. */
    static void roomMenu(MainActivity activity, int item) {
        tapIcon(activity, "Room options");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
    }

    static boolean shows(MainActivity activity, String text) { return AppStart.shows(activity, text); }

    /** AppStart.await, printing both screens when the app does not get there. */
    void await(BooleanSupplier condition) {
        try {
            AppStart.await(condition);
        } catch (AssertionError notThere) {
            System.out.println("Owner shows " + AppStart.texts(owner) + "\nGuest shows " + AppStart.texts(guest));
            throw notThere;
        }
    }

    /** Lets time pass on the main looper's clock. */
    static void later(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    static List<String> texts(Dialog dialog) { return AppStart.texts(dialog.getWindow().getDecorView()); }

    static void tapInDialog(String label) { AppStart.labelled(dialog().getWindow().getDecorView(), label).performClick(); }

    /** The screen's text field: the secret on the entry screen, the composer in a room. */
    static EditText field(MainActivity activity) { return AppStart.first(activity.getWindow().getDecorView(), EditText.class, view -> true); }

    /** The owner creates a room and reads its secret from the Room secret dialog. */
    String create() {
        tap(owner, "Create Private Room");
        await(() -> shows(owner, "Room is ready"));
        tap(owner, "Room secret");
        tapInDialog("Reveal");
        String secret = null;
        for (String text : texts(dialog())) if (text.matches("[A-Z2-7]{5}(-[A-Z2-7]{5}){3}-[A-Z2-7]{6}")) secret = text;
        dialog().dismiss();
        return secret;
    }

    /** The guest enters the secret and taps Join; the owner is asked. */
    void requestJoin(String secret) {
        field(guest).setText(secret);
        tap(guest, "Join Private Room");
        await(TwoRooms::ownerAsked);
    }

    /** The owner's "Join request" dialog is up. */
    static boolean ownerAsked() {
        return dialog() instanceof AlertDialog && dialog().isShowing() && "Join request".contentEquals(shadowOf(dialog()).getTitle());
    }

    /** A room with both people in it, connected securely. */
    void joinedRoom() {
        requestJoin(create());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shows(owner, "● Connected securely") && shows(guest, "● Connected securely"));
    }
}
