// Stand-in for Paper's API: whoever types a command (the console or a player); keeps the plain text of its messages.
package org.bukkit.command;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;

public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    List<String> messages();

    default void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages().add(text);
        Bukkit.getServer().print("[" + getName() + "] " + text);
    }
}
