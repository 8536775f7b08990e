package github.nisrulz.stackedhorizontalprogressbar;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int stacked_horizontal_progress = 2131231338;

        private drawable() {
        }
    }

    public static final class color {
        public static final int colorAccent = 2131099734;
        public static final int colorPrimary = 2131099735;
        public static final int colorPrimaryDark = 2131099736;
        public static final int shpbr_background = 2131100309;
        public static final int shpbr_primary_progress = 2131100310;
        public static final int shpbr_secondary_progress = 2131100311;

        private color() {
        }
    }
}
