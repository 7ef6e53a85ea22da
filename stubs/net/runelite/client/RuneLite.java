// Stand-in for the RuneLite client's main class, which the client supplies at run time; only the members this project calls.
package net.runelite.client;

import java.io.File;

public class RuneLite {
    public static final File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");
}
