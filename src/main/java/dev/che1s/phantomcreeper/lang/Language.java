/*
 * Loads the plugin's language strings and turns keyed messages into MiniMessage chat components.
 * reload copies every bundled locale file into the data folder's lang directory and picks a locale
 * through LocaleResolver. It then rewrites known outdated values in that file and layers bundled
 * English, the bundled selected locale and the on-disk file into one string table. component, send
 * and plain all read that table through resolve. reload replaces the table and prefix as whole
 * objects in volatile fields, so a reader sees either the old set or the new one.
 */
package dev.che1s.phantomcreeper.lang;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads bundled and optional custom language files, parses MiniMessage and formats safely. */
public final class Language {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private final JavaPlugin plugin;
    private volatile String prefix = "";
    /**
     * Starts empty, so until reload succeeds every lookup falls back to the key itself and the
     * prefix is blank.
     */
    private volatile YamlConfiguration strings = new YamlConfiguration();

    public Language(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload(String languageCode) {
        File langDir = new File(plugin.getDataFolder(), "lang");
        if (!langDir.isDirectory() && !langDir.mkdirs()) {
            // Reload stops here because the default copies and the selected file below all live in
            // this directory.
            throw new IllegalStateException();
        }

        // copyDefault only creates missing files, so edits a server owner made to an existing
        // locale file survive every reload.
        for (String locale : LocaleResolver.BUNDLED_LOCALES) {
            copyDefault("lang/" + locale + ".yml");
        }

        String selected;
        if (LocaleResolver.isAuto(languageCode)) {
            selected = LocaleResolver.detectServerLocale(Locale.getDefault(), System.getenv());
        } else {
            // A bundled locale or alias wins over a custom file of the same name. A custom name is
            // used only if it passes the safe-name check and lang/<name>.yml exists, e.g. "pirate"
            // with lang/pirate.yml present.
            String known = LocaleResolver.knownLocale(languageCode);
            String custom = LocaleResolver.normalize(languageCode);
            File customFile = new File(langDir, custom + ".yml");
            if (known != null) {
                selected = known;
            } else if (LocaleResolver.isSafeCustomName(languageCode) && customFile.isFile()) {
                selected = custom;
            } else {
                plugin.getLogger().warning("Unsupported language '" + languageCode + "', falling back to en_us.yml.");
                selected = LocaleResolver.DEFAULT_LOCALE;
            }
        }

        File external = new File(langDir, selected + ".yml");
        // A missing or unreadable file loads as an empty configuration, leaving the bundled layers
        // to supply every string.
        YamlConfiguration configured = YamlConfiguration.loadConfiguration(external);
        try {
            YamlConfiguration bundledSelected = bundled(selected);
            // Custom locales have no bundled copy, so they never get value migration.
            if (bundledSelected != null) {
                boolean migrated = migrateLegacyValues(configured, bundledSelected, external.getName());
                if (migrated) {
                    saveMigratedLanguage(configured, external);
                }
            }
            // Later layers override earlier ones. Bundled en_us fills keys a translation lacks,
            // the bundled selected locale overrides it, and the user's file wins last; for en_us
            // the first two layers are the same resource.
            this.strings = merge(bundled(LocaleResolver.DEFAULT_LOCALE), bundledSelected, configured);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Read from the merged table, so a file without a prefix key still gets the bundled one.
        this.prefix = strings.getString("prefix", "");
    }

    /**
     * Adds no prefix. Placeholders are inserted unparsed, so a value such as "<red>" shows
     * literally instead of styling the text. The map must be non-null because forEach is called on
     * it.
     */
    public Component component(String key, Map<String, String> placeholders) {
        String message = resolve(strings, key);
        TagResolver.Builder resolvers = TagResolver.builder();
        placeholders.forEach((name, value) -> resolvers.resolver(Placeholder.unparsed(name, value)));
        return MINI_MESSAGE.deserialize(message, resolvers.build());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        TagResolver.Builder resolvers = TagResolver.builder();
        placeholders.forEach((name, value) -> resolvers.resolver(Placeholder.unparsed(name, value)));
        // The prefix is joined to the raw template before parsing, so both go through one parse
        // and the same placeholders resolve inside the prefix too.
        Component message = MINI_MESSAGE.deserialize(prefix + resolve(strings, key), resolvers.build());
        sender.sendMessage(message);
    }

    public String plain(String key, Map<String, String> placeholders) {
        // Renders the same unprefixed component as component and drops all styling, leaving only
        // the text.
        return PlainTextComponentSerializer.plainText().serialize(component(key, placeholders));
    }

    /**
     * Legacy migration runs first so an old mixed-case file becomes the content of the new name
     * instead of the bundled default.
     */
    private void copyDefault(String resource) {
        File target = new File(plugin.getDataFolder(), resource);
        if (!target.isFile()) {
            migrateLegacyFile(target);
        }
        if (!target.isFile()) {
            plugin.saveResource(resource, false);
        }
    }

    /**
     * Returns null when the jar has no such resource; the stream is read as UTF-8 regardless of
     * platform charset.
     */
    private static YamlConfiguration bundled(String locale) throws Exception {
        String resource = "lang/" + locale + ".yml";
        try (InputStream input = Language.class.getClassLoader().getResourceAsStream(resource)) {
            if (input == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8));
        }
    }

    /**
     * getKeys(true) also lists section paths, but only string leaves are copied. Lists and numbers
     * are dropped, and a section in a later layer never wipes strings set by an earlier one. Null
     * layers are skipped.
     */
    private static YamlConfiguration merge(YamlConfiguration... layers) {
        YamlConfiguration merged = new YamlConfiguration();
        for (YamlConfiguration layer : layers) {
            if (layer == null) {
                continue;
            }
            for (String key : layer.getKeys(true)) {
                if (layer.isString(key)) {
                    merged.set(key, layer.getString(key));
                }
            }
        }
        return merged;
    }

    private static void migrateLegacyFile(File target) {
        String source = switch (target.getName()) {
            case "en_us.yml" -> "en_US.yml";
            case "zh_cn.yml" -> "zh_CN.yml";
            default -> null;
        };
        if (source == null) {
            return;
        }
        // The legacy file sits in the same lang directory, differing only in letter case.
        File legacy = new File(target.getParentFile(), source);
        if (!legacy.isFile()) {
            return;
        }
        try {
            // A failed copy is ignored; copyDefault then falls back to writing the bundled file.
            Files.copy(legacy.toPath(), target.toPath());
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing key comes back as the key itself, e.g. "command.foo" yields "command.foo", which
     * is then parsed and shown as that text.
     */
    static String resolve(YamlConfiguration strings, String key) {
        String value = strings.getString(key);
        return value != null ? value : key;
    }

    /**
     * Only en_us.yml and zh_cn.yml have rules. The |= keeps going after a hit, so every listed
     * path is checked, and the result is true if any value was replaced.
     */
    private static boolean migrateLegacyValues(YamlConfiguration configured, YamlConfiguration bundled, String fileName) {
        boolean migrated = false;
        if (fileName.equals("zh_cn.yml")) {
            migrated |= replaceIfEqualsAny(configured, bundled, "command.usage",
                    "<yellow>用法：/phantomcreeper <spawn [玩家]|removeall|reload|info></yellow>",
                    "<yellow>用法：/phantomcreeper <stats|spawn [玩家]|removeall|reload|info></yellow>");
            migrated |= replaceIfEqualsAny(configured, bundled, "command.info",
                    "<gray>当前存活：<white><count></white>；自然生成：<white><natural>/<natural_limit></white>；生命：<white><health></white>；命中箱：<white><hitboxes></white>；BetterModel：<white><model></white>；位置：<white><position></white>；速度：<white><velocity></white></gray>",
                    "<gray>当前存活：<white><count></white>；BetterModel：<white><model></white></gray>");
            migrated |= replaceIfEqualsAny(configured, bundled, "model.loaded",
                    "模型 phantom_creeper 已加载，资源包将由 BetterModel 生成。",
                    "模型 phantom_creeper 已加载，资源包将由 BetterModel 生成并可由 CraftEngine 合并。");
            migrated |= replaceIfEquals(configured, bundled, "model.missing",
                    "尚未找到 BetterModel 模型 phantom_creeper；实体暂时使用原版潜影蝠外观。");
            migrated |= replaceIfEquals(configured, bundled, "model.failed",
                    "无法附加 BetterModel 模型，请检查 BetterModel 启动日志。");
        } else if (fileName.equals("en_us.yml")) {
            migrated |= replaceIfEqualsAny(configured, bundled, "command.usage",
                    "<yellow>Usage: /phantomcreeper <spawn [player]|removeall|reload|info></yellow>",
                    "<yellow>Usage: /phantomcreeper <stats|spawn [player]|removeall|reload|info></yellow>");
            migrated |= replaceIfEqualsAny(configured, bundled, "command.info",
                    "<gray>Alive: <white><count></white>; Natural: <white><natural>/<natural_limit></white>; Health: <white><health></white>; Hitboxes: <white><hitboxes></white>; BetterModel: <white><model></white>; Position: <white><position></white>; Velocity: <white><velocity></white></gray>",
                    "<gray>Alive: <white><count></white>; BetterModel: <white><model></white></gray>");
            migrated |= replaceIfEqualsAny(configured, bundled, "model.loaded",
                    "Model phantom_creeper is loaded. BetterModel generates its resource pack.",
                    "Model phantom_creeper is loaded. BetterModel generates its pack and CraftEngine can merge it.");
            migrated |= replaceIfEquals(configured, bundled, "model.missing",
                    "BetterModel model phantom_creeper is not available yet; using the vanilla Phantom temporarily.");
            migrated |= replaceIfEquals(configured, bundled, "model.failed",
                    "Could not attach the BetterModel model. Check BetterModel startup logs.");
        }
        return migrated;
    }

    private static boolean replaceIfEquals(
            YamlConfiguration configured, YamlConfiguration bundled, String path, String legacy) {
        // An absent path gives null, which never equals a legacy value, so missing entries are
        // left for merge to fill from the bundled layers.
        if (!legacy.equals(configured.getString(path))) {
            return false;
        }
        String replacement = bundled.getString(path);
        // Without a bundled replacement the old value is kept rather than being blanked.
        if (replacement == null) {
            return false;
        }
        configured.set(path, replacement);
        return true;
    }

    private static boolean replaceIfEqualsAny(
            YamlConfiguration configured, YamlConfiguration bundled, String path, String... legacyValues) {
        // Stops at the first legacy value that matches, since one path can hold only one value.
        for (String legacy : legacyValues) {
            if (replaceIfEquals(configured, bundled, path, legacy)) {
                return true;
            }
        }
        return false;
    }

    private static void saveMigratedLanguage(YamlConfiguration configured, File file) {
        try {
            configured.save(file);
        } catch (IOException ignored) {
            // The in-memory merge already applies the upgrade for this runtime.
        }
    }
}
