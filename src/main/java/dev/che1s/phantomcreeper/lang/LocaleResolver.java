/*
 * Maps a configured language name, the JVM default locale or the locale environment variables onto
 * a bundled locale code, used as the lang/<code>.yml file name. normalize is the shared first
 * step, and knownLocale maps normalized names and aliases onto bundled codes. detectServerLocale
 * handles the "auto" setting by trying the JVM locale, then environment variables, then en_us. All
 * members are static and hold no mutable state.
 */
package dev.che1s.phantomcreeper.lang;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Resolves configured language names to bundled locale files. */
final class LocaleResolver {
    static final String AUTO = "auto";
    static final String DEFAULT_LOCALE = "en_us";

    /**
     * This order is the order in which Language copies default files; BUNDLED is the set form used
     * for lookups.
     */
    static final List<String> BUNDLED_LOCALES =
            List.of("en_us", "zh_cn", "ja", "ko", "zh_tw", "de", "fr", "es", "ru");

    private static final Set<String> BUNDLED = Set.copyOf(BUNDLED_LOCALES);
    /**
     * Allows no slash or backslash, so a custom name cannot contain a path separator.
     */
    private static final Pattern SAFE_NAME = Pattern.compile("[a-z0-9_.-]+");
    /**
     * Checked in this order, matching POSIX precedence where LC_ALL overrides LC_MESSAGES, which
     * overrides LANG.
     */
    private static final List<String> LOCALE_ENVIRONMENT = List.of("LC_ALL", "LC_MESSAGES", "LANG");

    private LocaleResolver() {
    }

    /**
     * Null counts as "auto". Otherwise the name is trimmed, lowercased, has hyphens turned to
     * underscores and loses a trailing ".yml", e.g. " zh-CN.yml" becomes "zh_cn".
     */
    static String normalize(String configured) {
        if (configured == null) {
            return AUTO;
        }
        String normalized = configured.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (normalized.endsWith(".yml")) {
            normalized = normalized.substring(0, normalized.length() - 4);
        }
        return normalized;
    }

    static boolean isAuto(String configured) {
        return AUTO.equals(normalize(configured));
    }

    /**
     * Tested after normalize, so hyphens have already become underscores; blank names and "auto"
     * are rejected.
     */
    static boolean isSafeCustomName(String configured) {
        String normalized = normalize(configured);
        return !normalized.isBlank()
                && !AUTO.equals(normalized)
                && SAFE_NAME.matcher(normalized).matches();
    }

    /**
     * Tries an exact bundled code, then fixed aliases, then only the part before the first
     * underscore. For example "en_gb" maps to en_us, "zh_sg" to zh_cn and "zh_hant_tw" to zh_tw.
     * Unmatched names return null.
     */
    static String knownLocale(String configured) {
        String normalized = normalize(configured);
        if (BUNDLED.contains(normalized)) {
            return normalized;
        }
        return switch (normalized) {
            case "en" -> "en_us";
            case "zh", "zh_hans" -> "zh_cn";
            case "zh_hant", "zh_hk", "zh_mo" -> "zh_tw";
            default -> switch (languagePart(normalized)) {
            case "en" -> "en_us";
            // These are substring checks anywhere in the name, not whole region codes.
            case "zh" -> normalized.contains("hant") || normalized.contains("tw")
                    || normalized.contains("hk") || normalized.contains("mo") ? "zh_tw" : "zh_cn";
            case "ja" -> "ja";
            case "ko" -> "ko";
            case "de" -> "de";
            case "fr" -> "fr";
            case "es" -> "es";
            case "ru" -> "ru";
            default -> null;
            };
        };
    }

    /**
     * Each source returning null falls through to the next, ending at en_us.
     */
    static String detectServerLocale(Locale locale, Map<String, String> environment) {
        String detected = fromLocale(locale);
        if (detected != null) {
            return detected;
        }
        for (String variable : LOCALE_ENVIRONMENT) {
            detected = fromEnvironment(environment.get(variable));
            if (detected != null) {
                return detected;
            }
        }
        return DEFAULT_LOCALE;
    }

    static String fromLocale(Locale locale) {
        if (locale == null) {
            return null;
        }
        String language = locale.getLanguage();
        if (language == null || language.isBlank()) {
            return null;
        }
        // Chinese is split by script or region: Hant script or a TW, HK or MO country gives zh_tw,
        // and anything else gives zh_cn.
        if (language.equalsIgnoreCase("zh")) {
            String script = locale.getScript();
            String country = locale.getCountry();
            return "Hant".equalsIgnoreCase(script)
                    || country.equalsIgnoreCase("TW")
                    || country.equalsIgnoreCase("HK")
                    || country.equalsIgnoreCase("MO")
                    ? "zh_tw" : "zh_cn";
        }
        // Only the bare language code is passed, so a region never matters here; an unbundled
        // language such as "pt" gives null and detection moves on.
        return knownLocale(language);
    }

    static String fromEnvironment(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // The encoding after '.' is cut first, then any '@' modifier, e.g. "de_DE.UTF-8" becomes
        // "de_de" and maps through its "de" prefix to de.
        int encoding = normalized.indexOf('.');
        if (encoding >= 0) {
            normalized = normalized.substring(0, encoding);
        }
        int modifier = normalized.indexOf('@');
        if (modifier >= 0) {
            normalized = normalized.substring(0, modifier);
        }
        normalized = normalized.replace('-', '_');
        // C and POSIX locales carry no language, so null lets the next variable or the default
        // decide.
        if (normalized.equals("c") || normalized.equals("posix") || normalized.startsWith("c_")) {
            return null;
        }
        if (normalized.startsWith("chinese_simplified")
                || normalized.startsWith("chinese_china")
                || normalized.startsWith("chinese_singapore")) {
            return "zh_cn";
        }
        if (normalized.startsWith("chinese_traditional")
                || normalized.startsWith("chinese_taiwan")
                || normalized.startsWith("chinese_hong_kong")) {
            return "zh_tw";
        }
        return knownLocale(normalized);
    }

    /**
     * Returns the whole string when there is no underscore, e.g. "ja" stays "ja".
     */
    private static String languagePart(String normalized) {
        int separator = normalized.indexOf('_');
        return separator < 0 ? normalized : normalized.substring(0, separator);
    }
}
