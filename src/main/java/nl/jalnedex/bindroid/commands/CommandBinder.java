package nl.jalnedex.bindroid.commands;

import android.view.View;

/**
 * Binds a command to a view's clicks.
 */
public class CommandBinder {

    /**
     * A click invokes the command with the clicked view; when Invoke returns true the command's
     * listeners are told.
     */
    public static void bind(View view, final Command command) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (command.Invoke(v)) {
                    command.invokeListeners();
                }
            }
        });
    }
}
