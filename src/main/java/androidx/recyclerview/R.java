package androidx.recyclerview;

public final class R {
   private R() {
   }

   public static final class attr {
      public static final int fastScrollEnabled = 2130903483;
      public static final int fastScrollHorizontalThumbDrawable = 2130903484;
      public static final int fastScrollHorizontalTrackDrawable = 2130903485;
      public static final int fastScrollVerticalThumbDrawable = 2130903486;
      public static final int fastScrollVerticalTrackDrawable = 2130903487;
      public static final int layoutManager = 2130903632;
      public static final int recyclerViewStyle = 2130903905;
      public static final int reverseLayout = 2130903911;
      public static final int spanCount = 2130903965;
      public static final int stackFromEnd = 2130903972;

      private attr() {
      }
   }

   public static final class dimen {
      public static final int fastscroll_default_thickness = 2131099797;
      public static final int fastscroll_margin = 2131099798;
      public static final int fastscroll_minimum_range = 2131099799;
      public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099807;
      public static final int item_touch_helper_swipe_escape_max_velocity = 2131099808;
      public static final int item_touch_helper_swipe_escape_velocity = 2131099809;

      private dimen() {
      }
   }

   public static final class id {
      public static final int item_touch_helper_previous_elevation = 2131230957;

      private id() {
      }
   }

   public static final class styleable {
      public static final int[] RecyclerView;
      public static final int RecyclerView_android_clipToPadding = 1;
      public static final int RecyclerView_android_descendantFocusability = 2;
      public static final int RecyclerView_android_orientation = 0;
      public static final int RecyclerView_fastScrollEnabled = 3;
      public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
      public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
      public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
      public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
      public static final int RecyclerView_layoutManager = 8;
      public static final int RecyclerView_reverseLayout = 9;
      public static final int RecyclerView_spanCount = 10;
      public static final int RecyclerView_stackFromEnd = 11;

      static {
         RecyclerView = new int[]{16842948, 16842987, 16842993, 2130903483, 2130903484, 2130903485, 2130903486, 2130903487, 2130903632, 2130903911, 2130903965, 2130903972};
      }

      private styleable() {
      }
   }
}
