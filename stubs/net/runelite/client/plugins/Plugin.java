// Stand-in for the RuneLite client's plug-in base class, which the client supplies at run time.
package net.runelite.client.plugins;

public abstract class Plugin {
    protected void startUp() throws Exception {
    }

    protected void shutDown() throws Exception {
    }
}
