// Stand-in for Paper's API: a command, as its executor and completer receive it.
package org.bukkit.command;

public abstract class Command {
}
