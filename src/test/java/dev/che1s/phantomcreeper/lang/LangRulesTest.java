/*
 * Tests how configured language names and the server locale map to a bundled language, and how
 * messages handle unknown keys and placeholder values. Configured names are trimmed, lowercased,
 * read with hyphens as underscores and stripped of a .yml ending. They then fall back to the
 * language part or a Chinese script or region alias. Server detection tries the JVM locale first,
 * then LC_ALL, LC_MESSAGES and LANG in that order.
 */
package dev.che1s.phantomcreeper.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.che1s.phantomcreeper.TestServer;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LangRulesTest {
    @Test
    void configuredNamesNormalizeThroughAliasesAndLanguagePart() {
        // zh, zh-Hans and zh_sg resolve to simplified Chinese, zh_hk and zh_hant_tw to
        // traditional, and en_GB and de_AT fall back through their language part.
        Map.of(" EN-US.yml", "en_us", "en_GB", "en_us", "zh", "zh_cn", "zh-Hans", "zh_cn", "zh_hk", "zh_tw",
                "zh_hant_tw", "zh_tw", "zh_sg", "zh_cn", "de_AT", "de", "RU", "ru")
                .forEach((configured, expected) -> assertEquals(expected, LocaleResolver.knownLocale(configured), configured));
        // pt_br matches neither a bundled name nor a known language part, so the result is null.
        assertNull(LocaleResolver.knownLocale("pt_br"));
        assertTrue(LocaleResolver.isAuto(null));
        // A custom name may carry .yml, but a path step or AUTO in any case is refused.
        assertTrue(LocaleResolver.isSafeCustomName("Pirate.yml"));
        assertFalse(LocaleResolver.isSafeCustomName("../pirate"));
        assertFalse(LocaleResolver.isSafeCustomName("AUTO"));
    }

    @Test
    void serverLocaleComesFromTheJvmThenTheEnvironmentInOrder() {
        // The script outweighs the region, so zh-Hant-CN is traditional. zh-MO has no script and
        // is mapped by its region.
        assertEquals("zh_tw", LocaleResolver.detectServerLocale(Locale.forLanguageTag("zh-Hant-CN"), Map.of()));
        assertEquals("zh_tw", LocaleResolver.detectServerLocale(Locale.forLanguageTag("zh-MO"), Map.of()));
        assertEquals("zh_cn", LocaleResolver.detectServerLocale(Locale.forLanguageTag("zh-SG"), Map.of("LANG", "ja_JP")));
        assertEquals("fr", LocaleResolver.detectServerLocale(Locale.CANADA_FRENCH, Map.of("LANG", "ja_JP")));
        // The root locale and the values C and POSIX count as unset, so detection falls through to
        // LANG. An empty LC_ALL is skipped the same way.
        assertEquals("ja", LocaleResolver.detectServerLocale(Locale.ROOT,
                Map.of("LC_ALL", "C.UTF-8", "LC_MESSAGES", "POSIX", "LANG", "ja_JP.UTF-8")));
        assertEquals("ko", LocaleResolver.detectServerLocale(Locale.forLanguageTag("pt-BR"),
                Map.of("LC_ALL", "", "LC_MESSAGES", "ko_KR.eucKR", "LANG", "de_DE")));
        assertEquals("zh_tw", LocaleResolver.detectServerLocale(Locale.ROOT, Map.of("LANG", "zh_TW.UTF-8@x")));
        // Long-form names such as Chinese_China and Chinese-Traditional_Taiwan are matched too.
        assertEquals("zh_cn", LocaleResolver.detectServerLocale(Locale.ROOT, Map.of("LANG", "Chinese_China.936")));
        assertEquals("zh_tw", LocaleResolver.detectServerLocale(Locale.ROOT, Map.of("LANG", "Chinese-Traditional_Taiwan")));
        // A bare C with nothing else known ends at en_us.
        assertEquals("en_us", LocaleResolver.detectServerLocale(Locale.ROOT, Map.of("LANG", "C")));
    }

    @Test
    void missingKeysShowTheKeyAndPlaceholderValuesStayLiteral() throws Exception {
        try (TestServer server = new TestServer("BetterModel").config().start()) {
            // Builds a Language directly on the running plug-in and loads German.
            Language language = new Language(server.plugin);
            language.reload("de");
            // An unknown key comes back as the key text itself.
            assertEquals("no.such.key", language.plain("no.such.key", Map.of()));
            // Tags inside a placeholder value reach the output as written and are not read as
            // formatting. The console reply shows the same for a player name.
            assertTrue(language.plain("command.player-not-found", Map.of("player", "<red>Bob</red>")).contains("<red>Bob</red>"));
            assertEquals("[PhantomCreeper] Player <b>Bob is not online.", server.console("phantomcreeper spawn <b>Bob"));
        }
    }
}
