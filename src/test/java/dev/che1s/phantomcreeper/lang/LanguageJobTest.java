/*
 * Checks that the plug-in's messages follow the configured language on a started TestServer.
 * German answers the bare command, a custom file dropped into lang/ takes effect on reload, and an
 * unknown name is logged and answered in English. "auto" follows the JVM default locale. A second
 * case seats an older English file before start and expects newer usage text while the file's own
 * lines stay.
 */
package dev.che1s.phantomcreeper.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.che1s.phantomcreeper.TestServer;

import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class LanguageJobTest {
    /**
     * Shared start of the usage line; each language ends it with its own word for player, which
     * the asserts append.
     */
    private static final String USAGE = "/phantomcreeper stats|spawn [";

    @Test
    void configuredLanguageAnswersAndFallsBackToEnglish() throws Exception {
        // The default locale is process-wide and is changed below for the auto case, so it is
        // saved here and restored in finally to keep other tests off Japanese.
        Locale before = Locale.getDefault();
        try (TestServer server = new TestServer("BetterModel").config("language", "de").start()) {
            assertTrue(server.console("phantomcreeper").contains("Verwendung: " + USAGE + "Spieler]"));

            // The file defines only command.usage, yet the reload answer below stays in English,
            // so keys a custom file lacks are taken from English.
            Files.writeString(server.file("lang/pirate.yml"), "command:\n  usage: \"Arr, try /phantomcreeper spawn\"\n");
            server.config("language", "pirate");
            assertEquals("[PhantomCreeper] Configuration and language reloaded.", server.console("phantomcreeper reload"));
            assertEquals("[PhantomCreeper] Arr, try /phantomcreeper spawn", server.console("phantomcreeper"));

            server.config("language", "klingon");
            server.console("phantomcreeper reload");
            assertTrue(server.logged("Unsupported language 'klingon', falling back to en_us.yml."));
            assertTrue(server.console("phantomcreeper").contains("Usage: " + USAGE + "player]"));

            Locale.setDefault(Locale.JAPAN);
            server.config("language", "auto");
            assertEquals("[PhantomCreeper] 設定と言語を再読み込みしました。", server.console("phantomcreeper reload"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    void oldEnglishFileIsTakenOverAndUpgraded() throws Exception {
        // config() without start() so the lang folder can be filled before the plug-in enables and
        // reads it.
        try (TestServer server = new TestServer("BetterModel").config()) {
            Files.createDirectories(server.file("lang"));
            Files.writeString(server.file("lang/en_US.yml"), """
                    command:
                      usage: "<yellow>Usage: /phantomcreeper <stats|spawn [player]|removeall|reload|info></yellow>"
                      removed: "Gone: <count>"
                    """);
            server.start();

            // The seated usage line lacks "engine <name>", so a newer line replaced it, while the
            // next assert shows the file's own "removed" text was kept.
            assertTrue(server.console("phantomcreeper").contains("Usage: " + USAGE + "player]|removeall|reload|info|engine <name>"));
            assertEquals("[PhantomCreeper] Gone: 0", server.console("phantomcreeper removeall"));
            String upgraded = Files.readString(server.file("lang/en_us.yml"));
            assertTrue(upgraded.contains("engine <name>") && upgraded.contains("Gone: <count>"));
        }
    }
}
