package nl.jalnedex.core.testing;

import nl.jalnedex.core.BaseApplication;

/**
 * A plain BaseApplication (variant 101) for tests of the shared library.
 */
public class CoreTestApplication extends BaseApplication {
    @Override
    public int getApplicationVariant() {
        return 101;
    }
}
