/*
 * Robolectric tests drive the account screens against an ApiStubServer started fresh for each
 * test, covering login, the account page, profile and password edits, card top-ups and gift codes.
 * Helpers click a button and then poll the main looper until the screen closes or a new alert
 * appears, and they read that alert's message. The stub decides what the server accepts: cards and
 * gift codes are refused until a test adds them. VIP status shows only after the main screen
 * receives the result and logs in again.
 */
package com.brivalio.vn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.stub.ApiStubServer;
import com.brivalio.vn.util.LoginUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ApiStubServer server;

    @Before
    public void startStub() throws Exception {
        // A new stub per test keeps the accounts, cards and gift codes of one test out of the
        // next.
        server = ApiStubServer.start();
    }

    @After
    public void stopStub() {
        server.stop();
    }

    /**
     * Polls for up to ten seconds. Each round runs queued main-looper tasks and then sleeps 20 ms,
     * which gives background work time to post results that the next idle runs. The final assert
     * fails the test on timeout.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Clicks the button and returns the message of the dialog that answers (null when the screen closes).
    private static String answerTo(final Activity activity, int button) throws Exception {
        // The dialog shown before the click is remembered so that an older alert is not read as
        // the answer.
        final Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A dialog that is not a support AlertDialog, or that is not showing, does not end
                // the wait. Only a new alert or a finishing screen does.
                return activity.isFinishing() || dialog != before && dialog instanceof AlertDialog && dialog.isShowing();
            }
        });
        // A finishing screen means success with no message, which is returned as null.
        if (activity.isFinishing()) {
            return null;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Asserts that the login screen closes, which is how a successful login shows in these tests.
     */
    private static UserLoginActivity logIn(String email, String password) throws Exception {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        type(login, R.id.edit_email, email);
        type(login, R.id.edit_password, password);
        assertEquals(null, answerTo(login, R.id.button_login));
        return login;
    }

    @Test
    public void logInRefusesAWrongPasswordThenShowsTheAccount() throws Exception {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        type(login, R.id.edit_email, "viewer@brivalio.test");
        type(login, R.id.edit_password, "abc");
        login.findViewById(R.id.button_login).performClick();
        // The first password fails a check on the device: a toast appears and no dialog opens.
        assertEquals(login.getString(R.string.txt_error_input_password), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog()); // no loading dialog: nothing goes to the server
        type(login, R.id.edit_password, "wrong-password");
        // A wrong password reaches the stub, and its refusal text appears in an alert while the
        // screen stays open.
        assertEquals("Wrong email or password", answerTo(login, R.id.button_login));

        type(login, R.id.edit_password, "secret123");
        assertEquals(null, answerTo(login, R.id.button_login));
        // RESULT_OK tells the caller that the login succeeded.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The account screen reads the session that the login stored, so the name, email and VIP
        // expiry come from the stub's account.
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("Stub Viewer", text(info, R.id.text_fullName));
        assertEquals("viewer@brivalio.test", text(info, R.id.text_email));
        assertTrue(text(info, R.id.text_vip).contains("2027-12-31"));
    }

    @Test
    public void editProfileChangesTheNameTheAccountScreenShows() throws Exception {
        logIn("viewer@brivalio.test", "secret123");
        // Kept as a controller so that the screen can be paused and resumed later to reload.
        ActivityController<UserInfoActivity> info = Robolectric.buildActivity(UserInfoActivity.class).setup();
        info.get().findViewById(R.id.button_edit_profile).performClick();
        Intent next = shadowOf(info.get()).getNextStartedActivity();
        assertEquals(UserEditProfileActivity.class.getName(), next.getComponent().getClassName());

        UserEditProfileActivity edit = Robolectric.buildActivity(UserEditProfileActivity.class, next).setup().get();
        // The edit form starts filled in from the session, phone included.
        assertEquals("0900000001", text(edit, R.id.edit_phone));
        type(edit, R.id.edit_fullName, "Renamed Viewer");
        assertEquals(null, answerTo(edit, R.id.button_register));

        // Resuming makes the account screen show the edited name, and the stub's first account
        // holds it too, which shows the change reached the server.
        info.pause().resume();
        assertEquals("Renamed Viewer", text(info.get(), R.id.text_fullName));
        assertEquals("Renamed Viewer", server.data().getJSONArray("accounts").getJSONObject(0).getString("full_name"));
    }

    @Test
    public void aPasswordChangeChecksTheOldPasswordAndTheRetypeThenTheNewOneLogsIn() throws Exception {
        logIn("member@brivalio.test", "member123");
        UserEditProfileActivity edit = Robolectric.buildActivity(UserEditProfileActivity.class).setup().get();
        // Opens the password fields. The checks run in this order: old password first, then the
        // retype, each with its own toast and no request.
        edit.findViewById(R.id.text_change_password).performClick();
        type(edit, R.id.edit_old_password, "member124");
        type(edit, R.id.edit_password, "newpass1");
        type(edit, R.id.edit_retype_password, "newpass2");
        edit.findViewById(R.id.button_register).performClick();
        assertEquals(edit.getString(R.string.txt_error_retype_old_password), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.edit_old_password, "member123");
        edit.findViewById(R.id.button_register).performClick();
        assertEquals(edit.getString(R.string.txt_error_retype_password), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.edit_retype_password, "newpass1");
        assertEquals(null, answerTo(edit, R.id.button_register));

        // After success the saved password is the new one, and a fresh login with it passes.
        assertEquals("newpass1", LoginUtils.loadPassword(edit));
        logIn("member@brivalio.test", "newpass1");
    }

    @Test
    public void aTopUpFromTheSideMenuIsRefusedUnlessItsCardWasAddedThenLogsInAgain() throws Exception {
        logIn("member@brivalio.test", "member123");
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        // With a login in place, the side menu opens the top-up screen directly.
        main.findViewById(R.id.textRechargeCard).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TopupActivity.class.getName(), next.getComponent().getClassName());

        final TopupActivity topup = Robolectric.buildActivity(TopupActivity.class, next).setup().get();
        // The card inputs appear only once the screen has loaded its data, such as the promotion
        // text.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return topup.findViewById(R.id.layoutCardInfo).isShown();
            }
        });
        assertTrue(text(topup, R.id.textPromotion).contains("+10%"));
        ((Spinner) topup.findViewById(R.id.spinnerSelectTelco)).setSelection(1);
        // Idling runs the spinner's selection callback, which fills in the telco label.
        ShadowLooper.idleMainLooper();
        assertEquals("Network One", text(topup, R.id.textSelectTelco));
        type(topup, R.id.editCardNumber, "123456789012");
        type(topup, R.id.editCardSeri, "SERI0001");
        // An unknown card is refused by the stub, and after addCard the same inputs are accepted.
        assertEquals("Card refused: unknown or already used", answerTo(topup, R.id.buttonRecharge));

        server.addCard("1", "123456789012", "SERI0001");
        assertEquals("Card accepted", answerTo(topup, R.id.buttonRecharge));
        topup.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(topup).getResultCode());
        // The top-up alone does not make the session VIP. That changes only after the main screen
        // receives RESULT_OK and logs in again.
        assertFalse(AppController.getInstance().getCurrentSession().isVipUser());
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, new Intent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppController.getInstance().getCurrentSession().isVipUser();
            }
        });
    }

    @Test
    public void aTopUpOrAGiftCodeWithoutALoginAsksForOne() throws Exception {
        // With no session, neither screen sends a request.
        AppController.getInstance().setCurrentSession(null);
        final TopupActivity topup = Robolectric.buildActivity(TopupActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return topup.findViewById(R.id.layoutCardInfo).isShown();
            }
        });
        ((Spinner) topup.findViewById(R.id.spinnerSelectTelco)).setSelection(1);
        ShadowLooper.idleMainLooper();
        type(topup, R.id.editCardNumber, "123456789012");
        type(topup, R.id.editCardSeri, "SERI0001");
        topup.findViewById(R.id.buttonRecharge).performClick();
        // The top-up stops at a toast asking for a login.
        assertEquals(topup.getString(R.string.msg_require_login), ShadowToast.getTextOfLatestToast());

        GiftCodeActivity gift = Robolectric.buildActivity(GiftCodeActivity.class).setup().get();
        type(gift, R.id.editGiftCode, "GIFT-2026");
        Dialog before = ShadowDialog.getLatestDialog();
        gift.findViewById(R.id.buttonConfirm).performClick();
        assertEquals(before, ShadowDialog.getLatestDialog()); // no loading: nothing goes to the server
    }

    @Test
    public void aGiftCodeFromTheSideMenuWantsALoginIsRedeemedOnceWhenAddedThenLogsInAgain() throws Exception {
        // Without a session, the gift-code menu item opens the login screen instead.
        AppController.getInstance().setCurrentSession(null);
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        main.findViewById(R.id.textGiftCode).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, next).setup().get();
        type(login, R.id.edit_email, "member@brivalio.test");
        type(login, R.id.edit_password, "member123");
        assertEquals(null, answerTo(login, R.id.button_login));
        // Returning RESULT_OK from the login lets the same menu item open the gift-code screen
        // next.
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, new Intent());

        main.findViewById(R.id.textGiftCode).performClick();
        next = shadowOf(main).getNextStartedActivity();
        GiftCodeActivity gift = Robolectric.buildActivity(GiftCodeActivity.class, next).setup().get();
        type(gift, R.id.editGiftCode, "GIFT-2026");
        // The stub refuses the code until addGiftCode registers it.
        assertEquals("Gift code refused: unknown or already used", answerTo(gift, R.id.buttonConfirm));
        server.addGiftCode("GIFT-2026");
        assertEquals("Gift code redeemed", answerTo(gift, R.id.buttonConfirm));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Tapping OK on the success alert finishes the screen with RESULT_OK.
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(gift).getResultCode());

        // VIP appears only after the main screen handles the result.
        assertFalse(AppController.getInstance().getCurrentSession().isVipUser());
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, new Intent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppController.getInstance().getCurrentSession().isVipUser();
            }
        });
        // Redeeming the same code again is refused, so each code works only once.
        GiftCodeActivity again = Robolectric.buildActivity(GiftCodeActivity.class).setup().get();
        type(again, R.id.editGiftCode, "GIFT-2026");
        assertEquals("Gift code refused: unknown or already used", answerTo(again, R.id.buttonConfirm));
    }
}
