/*
 * Binds a hand-built log-in form of two EditTexts, a message TextView and a button to a
 * LoginViewModel, the way the log-in screens do. The checks cover data flowing in both directions
 * and the button invoking the login command. A second test uses an anonymous Command to show that
 * CommandBinder passes the clicked view to Invoke and that listeners hear onAfterInvoke only when
 * Invoke returns true, once per registration. Changes made on the view-model side reach the views
 * only after the main looper is idled, so idle() follows each of them.
 */
package nl.jalnedex.bindroid.commands;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bindroid.BindingMode;
import com.bindroid.ui.EditTextTextProperty;
import com.bindroid.ui.UiBinder;
import java.util.concurrent.atomic.AtomicInteger;
import nl.jalnedex.bindroid.converters.VisibilityConverter;
import nl.jalnedex.core.R;
import nl.jalnedex.core.testing.CoreTestApplication;
import nl.jalnedex.core.viewmodels.LoginViewModel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The log-in form as the log-in screens bind it: fields two-way, the message shown only when there
 * is one, the button through CommandBinder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApplication.class)
public class CommandBinderTest {

    /**
     * Runs pending main-looper work; the test calls it after each change that must show up in the
     * views before an assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginFormBindsBothWaysAndTheButtonRunsTheCommand() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        EditText username = new EditText(activity);
        EditText password = new EditText(activity);
        TextView message = new TextView(activity);
        // The message view needs an id because the text and visibility bindings find it under root
        // by that id.
        message.setId(View.generateViewId());
        Button button = new Button(activity);
        root.addView(username);
        root.addView(password);
        root.addView(message);
        root.addView(button);
        activity.setContentView(root);

        LoginViewModel viewModel = new LoginViewModel("fundrunner");
        viewModel.attach(activity);
        UiBinder.bind(new EditTextTextProperty(username), viewModel, "Username", BindingMode.TWO_WAY);
        UiBinder.bind(new EditTextTextProperty(password), viewModel, "Password", BindingMode.TWO_WAY);
        UiBinder.bind(root, message.getId(), "Text", viewModel, "ValidationMessage");
        // The converter maps the message to a visibility: GONE without a message and VISIBLE with
        // one, as the asserts show.
        UiBinder.bind(root, message.getId(), "Visibility", viewModel, "ValidationMessage", new VisibilityConverter());
        CommandBinder.bind(button, viewModel.getLoginCommand());
        final AtomicInteger loggedIn = new AtomicInteger();
        viewModel.getLoginCommand().addCommandListener(new CommandListener() {
            @Override
            public void onAfterInvoke() {
                loggedIn.incrementAndGet();
            }
        });
        // Before any click there is no message, so the view starts hidden.
        assertEquals(View.GONE, message.getVisibility());

        // Empty user name: the command answers false, the message appears, no listener is told.
        button.performClick();
        // Without this idle the message set by the failed command would not yet be shown.
        idle();
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.onboarding_log_in_status_invalid_usernae), message.getText().toString());
        // Invoke answered false, so the listener was not told.
        assertEquals(0, loggedIn.get());

        // Typing goes into the view model; the view model's values show in the fields.
        username.setText("anna@example.com");
        // No idle is needed here: text typed in the field reaches the view model at once.
        assertEquals("anna@example.com", viewModel.getUsername());
        viewModel.setPassword("secret");
        idle();
        assertEquals("secret", password.getText().toString());

        // Clearing the message hides the view first, so the checks after the next click prove that
        // click set a new message.
        viewModel.setValidationMessage(null);
        idle();
        assertEquals(View.GONE, message.getVisibility());
        password.setText("");
        assertEquals("", viewModel.getPassword());
        // With a user name but an empty password, the command answers with the password message
        // instead.
        button.performClick();
        idle();
        assertEquals(activity.getString(R.string.onboarding_log_in_status_invalid_password), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
    }

    @Test
    public void listenersAreToldOnlyWhenTheCommandSaysItIsDone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        // One-element arrays let the anonymous classes change and read values that the test also
        // reads.
        final boolean[] done = {false};
        final View[] invokedWith = {null};
        Command command = new Command() {
            @Override
            public boolean Invoke(View target, Object... params) {
                invokedWith[0] = target;
                return done[0];
            }
        };
        final AtomicInteger told = new AtomicInteger();
        CommandListener listener = new CommandListener() {
            @Override
            public void onAfterInvoke() {
                told.incrementAndGet();
            }
        };
        command.addCommandListener(listener);
        // The same listener is added twice; the later count of 2 shows duplicates are kept, not
        // merged.
        command.addCommandListener(listener);
        CommandBinder.bind(button, command);

        button.performClick();
        assertEquals(button, invokedWith[0]);
        // Invoke ran with the button as target but returned false, so no listener was told.
        assertEquals(0, told.get());

        done[0] = true;
        button.performClick();
        // One successful click and two registrations give two calls.
        assertEquals(2, told.get());
    }
}
