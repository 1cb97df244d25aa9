package com.mivavel.pdj.photodj;

public final class R {
   private R() {
   }

   public static final class anim {
      public static final int activity_anim_alpha_0_1 = 2130771980;
      public static final int activity_anim_alpha_1_0 = 2130771981;
      public static final int activity_anim_bottom_to_top = 2130771982;
      public static final int activity_anim_current_to_left_half = 2130771983;
      public static final int activity_anim_current_to_right = 2130771984;
      public static final int activity_anim_left_half_to_current = 2130771985;
      public static final int activity_anim_not_change = 2130771986;
      public static final int activity_anim_right_to_current = 2130771987;
      public static final int activity_anim_scale_09_1 = 2130771988;
      public static final int activity_anim_scale_1_09 = 2130771989;
      public static final int activity_anim_top_to_bottom = 2130771990;

      private anim() {
      }
   }

   public static final class color {
      public static final int black = 2131034145;
      public static final int blue_accent = 2131034146;
      public static final int blue_primary = 2131034147;
      public static final int blue_primary_dark = 2131034148;
      public static final int colorAccent = 2131034163;
      public static final int colorPrimary = 2131034164;
      public static final int colorPrimaryDark = 2131034165;
      public static final int green_accent = 2131034223;
      public static final int green_primary = 2131034224;
      public static final int green_primary_dark = 2131034225;
      public static final int lb_grey = 2131034230;
      public static final int pick_black = 2131034857;
      public static final int pick_black_preview = 2131034858;
      public static final int pick_blue = 2131034859;
      public static final int pick_bottom = 2131034860;
      public static final int pick_gray = 2131034861;
      public static final int pick_green = 2131034862;
      public static final int pick_light = 2131034863;
      public static final int pick_parse = 2131034864;
      public static final int pick_placeholder = 2131034865;
      public static final int pick_transparent = 2131034866;
      public static final int pick_white = 2131034867;
      public static final int pink = 2131034868;
      public static final int transparent = 2131034891;
      public static final int white = 2131034892;
      public static final int white_pressed = 2131034893;

      private color() {
      }
   }

   public static final class dimen {
      public static final int activity_horizontal_margin = 2131099729;
      public static final int activity_vertical_margin = 2131099730;
      public static final int appbar_padding_top = 2131099731;
      public static final int dialog_button_width = 2131099793;
      public static final int fab_margin = 2131099796;

      private dimen() {
      }
   }

   public static final class drawable {
      public static final int action_button_selector = 2131165303;
      public static final int app_logo = 2131165304;
      public static final int baseline_arrow_forward_ios_24 = 2131165307;
      public static final int baseline_check_24 = 2131165308;
      public static final int baseline_delete_forever_24 = 2131165309;
      public static final int baseline_more_horiz_24 = 2131165310;
      public static final int cancel_button_selector = 2131165319;
      public static final int dialog_background = 2131165346;
      public static final int divider = 2131165347;
      public static final int ic_action_albums = 2131165350;
      public static final int ic_albums_24 = 2131165351;
      public static final int ic_dashboard_black_24dp = 2131165361;
      public static final int ic_help_outline_black_24dp = 2131165362;
      public static final int ic_home_black_24dp = 2131165363;
      public static final int ic_info_outline_black_24dp = 2131165364;
      public static final int ic_notifications_black_24dp = 2131165373;
      public static final int ic_see2_black_24dp = 2131165375;
      public static final int ic_see_black_24dp = 2131165376;
      public static final int ic_show_black_24dp = 2131165377;
      public static final int overlay_background = 2131165453;
      public static final int pick_camera_bg = 2131165454;
      public static final int pick_gif_bg = 2131165455;
      public static final int pick_svg_camera = 2131165456;
      public static final int pick_svg_check = 2131165457;
      public static final int pick_svg_select = 2131165458;
      public static final int pick_svg_select_back = 2131165459;
      public static final int pick_svg_select_default = 2131165460;
      public static final int pick_svg_select_select = 2131165461;
      public static final int qr_frame = 2131165462;
      public static final int selector_navigation_view = 2131165463;
      public static final int toolbar_button_selector = 2131165465;

      private drawable() {
      }
   }

   public static final class id {
      public static final int aboutTextView = 2131230734;
      public static final int accessoryImageView = 2131230769;
      public static final int action_settings = 2131230786;
      public static final int addTextView = 2131230791;
      public static final int albumNameEditText = 2131230794;
      public static final int appbar = 2131230801;
      public static final int backgroundImage = 2131230810;
      public static final int buttonAdd = 2131230818;
      public static final int buttonClose = 2131230819;
      public static final int buttonEdit = 2131230820;
      public static final int buttonEmail = 2131230821;
      public static final int buttonPresent = 2131230823;
      public static final int buttonSubscription = 2131230824;
      public static final int cancel = 2131230825;
      public static final int camera_view = 2131230837;
      public static final int cancelButton = 2131230826;
      public static final int check = 2131230835;
      public static final int closeButton = 2131230844;
      public static final int container = 2131230848;
      public static final int cover = 2131230855;
      public static final int createAlbumButton = 2131230857;
      public static final int delete_album = 2131230867;
      public static final int delete_selected = 2131230868;
      public static final int detailsLabel = 2131230875;
      public static final int dirName = 2131230879;
      public static final int emptyListTextView = 2131230900;
      public static final int fab = 2131230908;
      public static final int fragmentContainer = 2131230923;
      public static final int gif = 2131230928;
      public static final int helpButton = 2131230936;
      public static final int helpRowText = 2131230937;
      public static final int hintTextView = 2131230940;
      public static final int image = 2131230950;
      public static final int iv_camera = 2131230958;
      public static final int mainContainer = 2131230974;
      public static final int main_container = 2131230975;
      public static final int main_content = 2131230976;
      public static final int midTitle = 2131231002;
      public static final int monthlyButton = 2131231011;
      public static final int moreOptionsButton = 2131231012;
      public static final int moretype_item_viewtype = 2131231013;
      public static final int nameEditText = 2131231039;
      public static final int nameLabel = 2131231040;
      public static final int nameText = 2131231041;
      public static final int navigation = 2131231042;
      public static final int navigation_albums = 2131231043;
      public static final int navigation_home = 2131231051;
      public static final int navigation_notifications = 2131231052;
      public static final int photoSize = 2131231089;
      public static final int pick_dir_name = 2131231090;
      public static final int pick_image_path = 2131231091;
      public static final int pick_is_select = 2131231092;
      public static final int policyTextView = 2131231094;
      public static final int presentButton = 2131231098;
      public static final int progressBar = 2131231100;
      public static final int qrCodeImageView = 2131231103;
      public static final int qr_container = 2131231104;
      public static final int recyclerView = 2131231108;
      public static final int roomButton = 2131231115;
      public static final int seeWebView = 2131231170;
      public static final int selectArrow = 2131231138;
      public static final int selectBack = 2131231139;
      public static final int selectLayout = 2131231140;
      public static final int slideImageView = 2131231151;
      public static final int slideImageView2 = 2131231152;
      public static final int slides_container = 2131231153;
      public static final int statusBar = 2131231176;
      public static final int subscriptionContainer = 2131231181;
      public static final int sure = 2131231182;
      public static final int sureTextView = 2131231183;
      public static final int switchLayout = 2131231184;
      public static final int termsTextView = 2131231199;
      public static final int testButton = 2131231200;
      public static final int titleText = 2131231220;
      public static final int toolbar = 2131231223;
      public static final int viewPager = 2131231240;
      public static final int yearlyButton = 2131231254;

      private id() {
      }
   }

   public static final class layout {
      public static final int activity_main = 2131427356;
      public static final int activity_qr_scan = 2131427360;
      public static final int activity_selected_photos = 2131427357;
      public static final int activity_splash = 2131427358;
      public static final int albums_toolbar = 2131427359;
      public static final int fragment_about = 2131427376;
      public static final int fragment_album_grid = 2131427377;
      public static final int fragment_albums = 2131427378;
      public static final int fragment_new_presentation = 2131427379;
      public static final int fragment_see = 2131427380;
      public static final int fragment_subscribed = 2131427381;
      public static final int fragment_subscription = 2131427382;
      public static final int help_row = 2131427383;
      public static final int item_album = 2131427386;
      public static final int pick_activty_preview_photo = 2131427445;
      public static final int pick_fragment_grid = 2131427446;
      public static final int pick_item_camera_layout = 2131427447;
      public static final int pick_item_grid_layout = 2131427448;
      public static final int pick_item_list_layout = 2131427449;
      public static final int pick_null_layout = 2131427450;
      public static final int pick_widget_my_toolbar = 2131427451;
      public static final int pick_widget_preview_toolbar = 2131427452;
      public static final int pick_widget_view_preview = 2131427453;

      private layout() {
      }
   }

   public static final class menu {
      public static final int delete_menu = 2131558400;
      public static final int menu_selected_photos = 2131558401;
      public static final int navigation = 2131558402;

      private menu() {
      }
   }

   public static final class mipmap {
      public static final int close_black = 2131623936;
      public static final int close_red = 2131623937;
      public static final int close_white = 2131623938;
      public static final int ic_launcher = 2131623939;

      private mipmap() {
      }
   }

   public static final class string {
      public static final int about_line1 = 2131755035;
      public static final int action_settings = 2131755036;
      public static final int app_name = 2131755038;
      public static final int button_monthly = 2131755046;
      public static final int button_yearly = 2131755047;
      public static final int delete_album = 2131755077;
      public static final int delete_selected = 2131755078;
      public static final int just_present = 2131755087;
      public static final int pick_all_photo = 2131755193;
      public static final int pick_photo_cancel = 2131755194;
      public static final int pick_photo_size = 2131755195;
      public static final int pick_photo_size_limit = 2131755196;
      public static final int pick_photo_sure = 2131755197;
      public static final int pick_photos = 2131755198;
      public static final int pick_pick = 2131755199;
      public static final int save_to_albums = 2131755200;
      public static final int section_format = 2131755205;
      public static final int title_about = 2131755209;
      public static final int title_activity_selected_photos = 2131755210;
      public static final int title_albums = 2131755211;
      public static final int title_see = 2131755212;
      public static final int title_show = 2131755213;

      private string() {
      }
   }

   public static final class style {
      public static final int ActionButtonStyle = 2131820544;
      public static final int AppTheme = 2131820556;
      public static final int AppTheme_AppBarOverlay = 2131820557;
      public static final int AppTheme_PopupOverlay = 2131820558;
      public static final int CancelButtonStyle = 2131820842;
      public static final int CustomDialogTheme = 2131820846;
      public static final int Full_Theme = 2131820847;
      public static final int TextSubTitleStyle = 2131821081;
      public static final int TextTitleStyle = 2131821082;
      public static final int Theme_App_Starting = 2131821083;
      public static final int ToolBarButtonStyle = 2131821303;

      private style() {
      }
   }

   public static final class xml {
      public static final int file_paths = 2131951616;
      public static final int network_security_config = 2131951617;
      public static final int pick_file_paths = 2131951618;

      private xml() {
      }
   }
}
