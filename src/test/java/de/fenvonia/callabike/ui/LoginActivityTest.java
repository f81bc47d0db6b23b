package de.fenvonia.callabike.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import de.fenvonia.callabike.Backend;
import de.fenvonia.callabike.R;
import host.AppTestRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void customerNumberAndPasswordLogIn() {
        ShadowLog.stream = System.out;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.text_customer_phone_nr)).setText("1000001");
        ((EditText) login.findViewById(R.id.text_password)).setText("velo2026");
        login.findViewById(R.id.button_login).performClick();
        Backend.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(login.getString(R.string.intent_launch), next.getAction());
    }
}
