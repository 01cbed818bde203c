package io.github.norlero;

/**
 * Resource ID constants.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000;          // @string/app_name
        public static int reload_failed = 0x7f020001;     // @string/reload_failed
        public static int reload_systemui = 0x7f020002;   // @string/reload_systemui
        public static int xposed_description = 0x7f020003; // @string/xposed_description
    }

    public static final class array {
        private array() {}
        public static int xposed_scope = 0x7f010000;      // @array/xposed_scope
    }
}
