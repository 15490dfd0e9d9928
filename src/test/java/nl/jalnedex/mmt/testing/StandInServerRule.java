package nl.jalnedex.mmt.testing;

import org.junit.rules.ExternalResource;

import standin.server.StandInServer;

/**
 * Test support: before each test, makes sure the shared stand-in server (stubs/standin/server)
 * runs on the port the apps' host settings name (strings_hosts.xml), with its seed state and the
 * real clock. Use it as {@code @Rule public StandInServerRule server = new StandInServerRule();}
 * and move the clock with {@code server.get().setNow(...)}.
 */
public class StandInServerRule extends ExternalResource {

    private StandInServer server;

    @Override
    protected void before() {
        server = start();
        server.reset();
    }

    public StandInServer get() {
        return server;
    }

    /** The shared server without the rule (started once per JVM); state is kept. */
    public static StandInServer start() {
        return StandInServer.shared();
    }
}
