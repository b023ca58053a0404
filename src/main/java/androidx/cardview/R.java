package androidx.cardview;

public final class R {

    public static final class attr {
        public static final int cardBackgroundColor = 2130968689;
        public static final int cardCornerRadius = 2130968690;
        public static final int cardElevation = 2130968691;
        public static final int cardMaxElevation = 2130968692;
        public static final int cardPreventCornerOverlap = 2130968693;
        public static final int cardUseCompatPadding = 2130968694;
        public static final int cardViewStyle = 2130968695;
        public static final int contentPadding = 2130968767;
        public static final int contentPaddingBottom = 2130968768;
        public static final int contentPaddingLeft = 2130968769;
        public static final int contentPaddingRight = 2130968770;
        public static final int contentPaddingTop = 2130968771;
    }

    public static final class color {
        public static final int cardview_dark_background = 2131099690;
        public static final int cardview_light_background = 2131099691;
        public static final int cardview_shadow_end_color = 2131099692;
        public static final int cardview_shadow_start_color = 2131099693;
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131165267;
        public static final int cardview_default_elevation = 2131165268;
        public static final int cardview_default_radius = 2131165269;
    }

    public static final class style {
        public static final int Base_CardView = 2131820555;
        public static final int CardView = 2131820741;
        public static final int CardView_Dark = 2131820742;
        public static final int CardView_Light = 2131820743;
    }

    public static final class styleable {
        public static final int[] CardView = new int[]{16843071, 16843072, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
    }
}
