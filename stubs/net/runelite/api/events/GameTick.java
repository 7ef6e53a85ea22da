// Stand-in for the RuneLite client's event, which the client posts once a game tick.
package net.runelite.api.events;

public class GameTick {
}
