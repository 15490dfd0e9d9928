package nl.sybelix.common.interfaces;

/**
 * Lets a fragment set the title and the kind of action bar of its host activity.
 */
public interface ActionBarFragmentListener {
    public void setTitle(String title);

    public void setActionbarBackButtonEnabled(boolean enabled);

    /**
     * The values are defined by the host activity (back button, hidden, drawer indicator).
     */
    public void setActionBarConfig(int actionBarConfig);
}
