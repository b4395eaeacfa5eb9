package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int coordinatorLayoutStyle = 2130969136;
        public static int keylines = 2130969418;
        public static int layout_anchor = 2130969429;
        public static int layout_anchorGravity = 2130969430;
        public static int layout_behavior = 2130969431;
        public static int layout_dodgeInsetEdges = 2130969480;
        public static int layout_insetEdge = 2130969490;
        public static int layout_keyline = 2130969491;
        public static int statusBarBackground = 2130969836;
    }

    public static final class id {
        private id() {}

        public static int bottom = 2131296470;
        public static int end = 2131296555;
        public static int left = 2131296621;
        public static int none = 2131296702;
        public static int right = 2131296737;
        public static int start = 2131296817;
        public static int top = 2131296863;
    }

    public static final class style {
        private style() {}

        public static int Widget_Support_CoordinatorLayout = 2131887331;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] CoordinatorLayout = {2130969418, 2130969836};
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = {16842931, 2130969429, 2130969430, 2130969431, 2130969480, 2130969490, 2130969491};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
    }
}
