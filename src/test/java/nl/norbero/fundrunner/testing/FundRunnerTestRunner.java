package nl.norbero.fundrunner.testing;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test against the second application of this module: its own manifest and its own
 * binary resources apk (built by the same aapt step), instead of
 * com/android/tools/test_config.properties (the main app).
 */
public class FundRunnerTestRunner extends RobolectricTestRunner {
    public FundRunnerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties p = new Properties();
        try (InputStream in = FundRunnerTestRunner.class.getResourceAsStream("/robolectric/fundrunner.properties")) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }
}
