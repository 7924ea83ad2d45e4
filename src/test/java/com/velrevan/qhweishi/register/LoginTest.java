/*
 * Robolectric tests of the login screen opened through the launcher intent. They cover the
 * first-run consent dialog and its asset text, the privacy and user-agreement dialogs, captcha
 * loading and throttling, password login, and phone-code login. The activity field holds the
 * screen from the last launch(), and every view, dialog and preference helper reads from it, so
 * launch() or codeTab() must run first. Consent flags and the saved account live in the "account"
 * preferences.
 */
package com.velrevan.qhweishi.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.velrevan.qhweishi.AppTest;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.homepage.HomePageActivity;
import com.velrevan.qhweishi.homepage.VHomePageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** The login screen: launch and agreements, captcha, password login, code login. */
public class LoginTest extends AppTest {

    /**
     * Replaced on every launch(), so after a second launch() all helpers target the new screen.
     */
    private Activity activity;

    private Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Asserts that the manifest's launcher entry is RegisterActivity before building it with
        // that same intent.
        assertEquals(RegisterActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(RegisterActivity.class, launch).setup().get();
        idle(0);
        return activity;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private DialogFragment dialog(String tag) {
        idle(0);
        // Looks up a dialog by fragment tag and gives null when none is shown. These tests expect
        // tag "1" for the consent and privacy dialogs and "2" for the user agreement.
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return activity.getSharedPreferences("account", 0);
    }

    /** Waits for the captcha image to differ from the given one (a new uuid is then held). */
    private Drawable newCaptcha(Drawable old) {
        ImageView image = view(R.id.register_im_account_verify);
        // The check is by identity, so a reload that reused the same Drawable object would never
        // satisfy it. Passing null waits for the first image.
        waitUntil(() -> image.getDrawable() != null && image.getDrawable() != old);
        return image.getDrawable();
    }

    /** Fills the account form, logs in and returns the toast it shows (null when none). */
    private String login(String account, String password, String code) {
        ((TextView) view(R.id.register_tx_account_account)).setText(account);
        ((TextView) view(R.id.register_tx_account_password)).setText(password);
        ((TextView) view(R.id.register_tx_account_verify)).setText(code);
        // Reads the old image and the toast count before clicking. Every login attempt, successful
        // or not, is expected to load a new captcha, and the helper waits for it.
        Drawable old = ((ImageView) view(R.id.register_im_account_verify)).getDrawable();
        int toasts = ShadowToast.shownToastCount();
        view(R.id.register_btn_account_login).performClick();
        newCaptcha(old);
        // Returns the newest toast only if the count grew during the attempt. For example, 3
        // before and 4 after gives its text, while 3 and 3 gives null.
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
    }

    /** The text of an agreement asset, each "<b>" line bold in the dialog. */
    private void assertAssetShown(DialogFragment dialog, String asset) throws Exception {
        Spanned text = (Spanned) ((TextView) dialog.getDialog().findViewById(R.id.privacy_tv)).getText();
        List<String> bold = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        // Reads the asset as UTF-8 line by line. Every line, including the last, gets a newline,
        // so the dialog text must end with one.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open(asset), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                // A line starting with "<b>" is expected in bold without its tag. For example, the
                // file "<b>Title" then "body" gives plain text "Title\nbody\n" and bold ["Title"].
                if (line.startsWith("<b>")) {
                    bold.add(line.substring(3));
                }
                plain.append(line.replace("<b>", "")).append('\n');
            }
        }
        assertEquals(plain.toString(), text.toString());
        List<String> shownBold = new ArrayList<>();
        // Every StyleSpan must be bold and cover exactly one tagged line's text, without its
        // newline. The spans must come back in file order to equal the expected list.
        for (StyleSpan s : text.getSpans(0, text.length(), StyleSpan.class)) {
            assertEquals(Typeface.BOLD, s.getStyle());
            shownBold.add(text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)).toString());
        }
        // An asset with no bold line would make the span check pass on nothing, so at least one
        // bold line is required.
        assertFalse(bold.isEmpty());
        assertEquals(bold, shownBold);
    }

    @Test
    public void launchShowsLoginWithAgreements() throws Exception {
        // Resets the static created flag before launching; with it false, the consent dialog is
        // expected as soon as the screen opens.
        ReflectionHelpers.setStaticField(RegisterAccountFragment.class, "created", false);
        launch();
        assertNotNull(view(R.id.register_btn_account_login));
        DialogFragment agree = dialog("1");
        assertTrue(agree instanceof AgreeDialog);
        assertTrue(agree.getDialog().isShowing());
        assertAssetShown(agree, "privacy.txt");

        view(R.id.register_btn_account_login).performClick();
        // Pressing login before consenting shows the hint instead of logging in.
        assertEquals(View.VISIBLE, view(R.id.register_hint).getVisibility());

        agree.getDialog().findViewById(R.id.privacy_bt).performClick();
        idle(0);
        // The consent button must store both the agree flag and the check flag, tick the static
        // login box, and remove the dialog.
        assertTrue(prefs().getBoolean("agree", false) && prefs().getBoolean("check", false));
        assertTrue(RegisterAccountFragment.registerCheck.isChecked());
        assertNull(dialog("1"));

        view(R.id.register_privacy).performClick();
        // The privacy link reuses tag "1" but shows a PrivacyDialog with the same asset.
        DialogFragment privacy = dialog("1");
        assertTrue(privacy instanceof PrivacyDialog);
        assertAssetShown(privacy, "privacy.txt");
        privacy.getDialog().dismiss();

        view(R.id.register_agreement).performClick();
        DialogFragment agreement = dialog("2");
        assertTrue(agreement instanceof AgreementDialog);
        assertTrue(agreement.getDialog().isShowing());
        assertAssetShown(agreement, "agreement.txt");
    }

    @Test
    public void agreementDialogChoices() {
        ReflectionHelpers.setStaticField(RegisterAccountFragment.class, "created", false);
        launch();
        // Declining finishes the screen and leaves agree unset.
        dialog("1").getDialog().findViewById(R.id.privacy_no_bt).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean("agree", false));

        // the privacy dialog's own box ticks (and unticks) the login box and the stored consent
        launch();
        view(R.id.register_privacy).performClick();
        // The same view is clicked twice, so it has to toggle both ways.
        View box = dialog("1").getDialog().findViewById(R.id.privacy_ch);
        box.performClick();
        assertTrue(RegisterAccountFragment.registerCheck.isChecked());
        assertTrue(prefs().getBoolean("agree", false));
        box.performClick();
        assertFalse(RegisterAccountFragment.registerCheck.isChecked());
        assertFalse(prefs().getBoolean("agree", false));
        dialog("1").getDialog().dismiss();

        // the user agreement closes only once its box is ticked
        view(R.id.register_agreement).performClick();
        DialogFragment agreement = dialog("2");
        agreement.getDialog().findViewById(R.id.privacy_bt).performClick();
        // Without the tick, the button only reveals the warning and the dialog stays open.
        assertEquals(View.VISIBLE, agreement.getDialog().findViewById(R.id.privacy_warn).getVisibility());
        assertTrue(agreement.getDialog().isShowing());
        agreement.getDialog().findViewById(R.id.privacy_ch).performClick();
        agreement.getDialog().findViewById(R.id.privacy_bt).performClick();
        assertFalse(agreement.getDialog().isShowing());
    }

    @Test
    public void captchaLoadsAndReloadsAtMostTwiceASecond() {
        launch();
        // The first image is waited for from null. A positive bitmap width shows a decoded picture
        // rather than an empty drawable.
        Drawable first = newCaptcha(null);
        assertTrue(((BitmapDrawable) first).getBitmap().getWidth() > 0);
        String code = server.lastCaptcha();
        // Lets time pass after the first load so that the first click may reload.
        idle(600);
        view(R.id.register_im_account_verify).performClick();
        // The second click comes straight after the first and must only show the "click verify"
        // toast. The image still changes because of the first click, and the server then holds a
        // different code.
        view(R.id.register_im_account_verify).performClick();
        assertEquals(activity.getString(R.string.register_click_verify), ShadowToast.getTextOfLatestToast());
        Drawable second = newCaptcha(first);
        assertFalse(code.equals(server.lastCaptcha()));

        code = server.lastCaptcha();
        // With no click for 300 ms, the code and the very same drawable object stay, so the screen
        // never reloads on its own.
        idle(300);
        assertEquals(code, server.lastCaptcha());
        assertTrue(second == ((ImageView) view(R.id.register_im_account_verify)).getDrawable());
    }

    @Test
    public void passwordLoginOpensHome() {
        launch();
        newCaptcha(null);
        RegisterAccountFragment.registerCheck.setChecked(true);
        // A correct captcha gives no toast. The screen starts VHomePageActivity and finishes
        // itself.
        assertNull(login("admin", "admin123", server.lastCaptcha()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VHomePageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("admin", prefs().getString("account", null));
        // Only the account name is saved; the password is not kept.
        assertNull(prefs().getString("password", null));
    }

    @Test
    public void passwordLoginMistakesShowTheirToast() {
        launch();
        newCaptcha(null);
        RegisterAccountFragment.registerCheck.setChecked(true);
        assertEquals("验证码错误", login("admin", "admin123", "0000"));
        // Forgets every issued code, so the next attempt uses a code the server no longer knows.
        server.expireCaptchas();
        // Each login waits for a fresh captcha, so server.lastCaptcha() in the following calls is
        // the code of the image currently shown.
        assertEquals("验证码不存在或已过期", login("admin", "admin123", server.lastCaptcha()));
        assertEquals("账号或密码错误", login("admin", "wrong", server.lastCaptcha()));
        assertEquals("账号或密码不能为空", login("", "admin123", server.lastCaptcha()));
        assertEquals("账号或密码不能为空", login("admin", "", server.lastCaptcha()));
        assertEquals("验证码不能为空", login("admin", "admin123", ""));
        // None of the failed attempts may start another screen or finish this one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /** Opens the login screen and switches to the code tab. */
    private void codeTab() {
        launch();
        // Switches tabs by clicking, then asserts the phone field exists.
        view(R.id.register_tx_code).performClick();
        idle(0);
        assertNotNull(view(R.id.register_code_phone));
    }

    private String codeClick(String phone, String code, int button) {
        ((TextView) view(R.id.register_code_phone)).setText(phone);
        ((TextView) view(R.id.register_code_code)).setText(code);
        int toasts = ShadowToast.shownToastCount();
        view(button).performClick();
        // Waits for either a toast or a started screen. Peek leaves the intent queued, so the
        // caller can still take it with getNextStartedActivity.
        waitUntil(() -> ShadowToast.shownToastCount() > toasts || shadowOf(activity).peekNextStartedActivity() != null);
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null;
    }

    @Test
    public void codeLoginOpensClassicHome() {
        // Clears any saved user so that the one read later can only come from this code login.
        UserLab.clearUser();
        codeTab();
        String phone = "13900000002";
        assertEquals("手机号或验证码不能为空", codeClick(phone, "", R.id.register_code_login));
        assertEquals("验证码已发送", codeClick(phone, "", R.id.register_code_send));
        // The code the server kept for the phone must log in with no toast. Code login opens
        // HomePageActivity, not the screen that password login opens.
        assertNull(codeClick(phone, server.lastPhoneCode(phone), R.id.register_code_login));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        User user = UserLab.getUser(activity, null);
        assertEquals("zhangsan", user.getUsername());
        assertEquals("格尔木工务段", user.getDeptName());
        // The user saved by the login must carry a token.
        assertNotNull(user.getToken());

        Activity home = Robolectric.buildActivity(HomePageActivity.class, next).setup().get();
        // The home built from the same intent greets the newly signed-in user by username followed
        // by a comma.
        assertTrue(((TextView) home.findViewById(R.id.home_title_user)).getText().toString().startsWith("zhangsan,"));
        home.finish();
    }

    @Test
    public void codeLoginMistakesShowTheirToast() {
        UserLab.clearUser();
        codeTab();
        codeTab(); // a screen opened after one left on the code tab switches too
        assertEquals("手机号不能为空", codeClick("", "", R.id.register_code_send));
        assertEquals("手机号未注册", codeClick("13700000000", "", R.id.register_code_send));
        String phone = "13800000001";
        // Sends a code and ignores the toast, so the server holds a code for this phone.
        codeClick(phone, "", R.id.register_code_send);
        // Picks a six-digit code that surely differs from the kept one: "111111" if the kept code
        // is "000000", otherwise "000000".
        String wrong = server.lastPhoneCode(phone).equals("000000") ? "111111" : "000000";
        assertEquals("验证码错误", codeClick(phone, wrong, R.id.register_code_login));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
