package nl.jalnedex.mmt.interfaces;

import android.view.KeyEvent;

/**
 * A fragment that wants the up button and hardware keys of its host activity before the activity
 * acts on them itself (a web page going back through its history). Both return null (or false)
 * when the key was not handled.
 */
public interface ActivityKeyListener {
    Boolean onMenuBackDown();

    Boolean onKeyListenerDown(int keyCode, KeyEvent event);
}
