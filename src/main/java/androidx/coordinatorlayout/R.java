package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130968939;

    public static int keylines = 2130969238;

    public static int layout_anchor = 2130969255;

    public static int layout_anchorGravity = 2130969256;

    public static int layout_behavior = 2130969257;

    public static int layout_dodgeInsetEdges = 2130969306;

    public static int layout_insetEdge = 2130969316;

    public static int layout_keyline = 2130969317;

    public static int statusBarBackground = 2130969817;

    private attr() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131952829;

    private style() {}
  }

  public static final class id {
    public static int bottom = 2131296386;

    public static int end = 2131296525;

    public static int left = 2131296645;

    public static int none = 2131296745;

    public static int right = 2131296817;

    public static int start = 2131296898;

    public static int top = 2131296982;

    private id() {}
  }

  public static final class styleable {
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_statusBarBackground = 1;

    public static int[] CoordinatorLayout = new int[] {
      2130969238,
      2130969817
    };

    public static int[] CoordinatorLayout_Layout = new int[] {
      16842931,
      2130969255,
      2130969256,
      2130969257,
      2130969306,
      2130969316,
      2130969317
    };

    private styleable() {}
  }
}
