// Stand-in for Paper's API: the world difficulties.
package org.bukkit;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
