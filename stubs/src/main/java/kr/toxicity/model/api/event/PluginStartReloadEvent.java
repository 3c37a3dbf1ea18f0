// Stand-in for BetterModel's API: fired when a reload starts, with the resource pack's metadata to fill.
package kr.toxicity.model.api.event;

public record PluginStartReloadEvent(Zipper zipper) {
    public static final class Zipper {
        private final MetaBuilder metaBuilder = new MetaBuilder();

        public MetaBuilder metaBuilder() {
            return metaBuilder;
        }
    }

    public static final class MetaBuilder {
        private String description = "";

        public MetaBuilder description(String description) {
            this.description = description;
            return this;
        }

        public String description() {
            return description;
        }
    }
}
