package com.sellero.driver;

public final class R {
    
    /**
     * Resource identifiers for view items.
     */
    public static final class id {
    
        public static final int ALT = 0x7f080000;
    
        public static final int CTRL = 0x7f080001;
    
        public static final int FUNCTION = 0x7f080002;
    
        public static final int META = 0x7f080003;
    
        public static final int NO_DEBUG = 0x7f080004;
    
        public static final int SHIFT = 0x7f080005;
    
        public static final int SHOW_ALL = 0x7f080006;
    
        public static final int SHOW_PATH = 0x7f080007;
    
        public static final int SHOW_PROGRESS = 0x7f080008;
    
        public static final int SYM = 0x7f080009;
    
        public static final int accelerate = 0x7f08000a;
    
        public static final int action0 = 0x7f08000b;
    
        public static final int action_bar = 0x7f08000c;
    
        public static final int action_bar_activity_content = 0x7f08000d;
    
        public static final int action_bar_container = 0x7f08000e;
    
        public static final int action_bar_root = 0x7f08000f;
    
        public static final int action_bar_spinner = 0x7f080010;
    
        public static final int action_bar_subtitle = 0x7f080011;
    
        public static final int action_bar_title = 0x7f080012;
    
        public static final int action_container = 0x7f080013;
    
        public static final int action_context_bar = 0x7f080014;
    
        public static final int action_divider = 0x7f080015;
    
        public static final int action_dvir = 0x7f080016;
    
        public static final int action_image = 0x7f080017;
    
        public static final int action_me = 0x7f080018;
    
        public static final int action_menu_divider = 0x7f080019;
    
        public static final int action_menu_presenter = 0x7f08001a;
    
        public static final int action_messages = 0x7f08001b;
    
        public static final int action_mode_bar = 0x7f08001c;
    
        public static final int action_mode_bar_stub = 0x7f08001d;
    
        public static final int action_mode_close_button = 0x7f08001e;
    
        public static final int action_text = 0x7f08001f;
    
        public static final int action_unassign = 0x7f080020;
    
        public static final int actions = 0x7f080021;
    
        public static final int activity_chooser_view_content = 0x7f080022;
    
        public static final int add = 0x7f080023;
    
        public static final int addDefectButton = 0x7f080024;
    
        public static final int adjust_height = 0x7f080025;
    
        public static final int adjust_width = 0x7f080026;
    
        public static final int alertDialogMessageTextView = 0x7f080027;
    
        public static final int alertDialogNegativeButton = 0x7f080028;
    
        public static final int alertDialogPositiveButton = 0x7f080029;
    
        public static final int alertTitle = 0x7f08002a;
    
        public static final int all = 0x7f08002b;
    
        public static final int always = 0x7f08002c;
    
        public static final int anticipate = 0x7f08002d;
    
        public static final int approvalApproveButton = 0x7f08002e;
    
        public static final int approvalCompletedDateLabelTextView = 0x7f08002f;
    
        public static final int approvalContentWrapperScrollView = 0x7f080030;
    
        public static final int approvalCreatedDateTextView = 0x7f080031;
    
        public static final int approvalDvirDetailsLabelTextView = 0x7f080032;
    
        public static final int approvalDvirDetailsTextView = 0x7f080033;
    
        public static final int approvalDvirLabelTextView = 0x7f080034;
    
        public static final int approvalDvirTypeTextView = 0x7f080035;
    
        public static final int approvalFooterSeparatorView = 0x7f080036;
    
        public static final int approvalHeaderLinearLayout = 0x7f080037;
    
        public static final int approvalHeaderSeparatorView = 0x7f080038;
    
        public static final int approvalHeaderTextView = 0x7f080039;
    
        public static final int approvalInspectionCreatorLabelTextView = 0x7f08003a;
    
        public static final int approvalInspectionCreatorTextView = 0x7f08003b;
    
        public static final int approvalLoadingProgressBar = 0x7f08003c;
    
        public static final int approvalOdometerLabelTextView = 0x7f08003d;
    
        public static final int approvalOdometerTextView = 0x7f08003e;
    
        public static final int asConfigured = 0x7f08003f;
    
        public static final int assignVehicleEditText = 0x7f080040;
    
        public static final int assignmentControllerRootLayout = 0x7f080041;
    
        public static final int assignmentEntryHeaderConstraintLayout = 0x7f080042;
    
        public static final int assignmentEntryHeaderTypeTextView = 0x7f080043;
    
        public static final int assignmentEntryHeaderVehicleTextView = 0x7f080044;
    
        public static final int assignmentEntryTimeTextView = 0x7f080045;
    
        public static final int assignmentVehicleAssignButton = 0x7f080046;
    
        public static final int assignmentVehicleProgressBar = 0x7f080047;
    
        public static final int assignment_entry = 0x7f080048;
    
        public static final int assignment_history = 0x7f080049;
    
        public static final int async = 0x7f08004a;
    
        public static final int authorizationAuthorizeButton = 0x7f08004b;
    
        public static final int authorizationCodeTextView = 0x7f08004c;
    
        public static final int authorizationErrorTextView = 0x7f08004d;
    
        public static final int authorizationFieldEditText = 0x7f08004e;
    
        public static final int authorizationHeaderImageView = 0x7f08004f;
    
        public static final int authorizationLoadingProgressBar = 0x7f080050;
    
        public static final int authorizationRootRelativeLayout = 0x7f080051;
    
        public static final int auto = 0x7f080052;
    
        public static final int barrier = 0x7f080053;
    
        public static final int beginning = 0x7f080054;
    
        public static final int blocking = 0x7f080055;
    
        public static final int bottom = 0x7f080056;
    
        public static final int bottomNavigation = 0x7f080057;
    
        public static final int bounce = 0x7f080058;
    
        public static final int buttonPanel = 0x7f080059;
    
        public static final int button_container = 0x7f08005a;
    
        public static final int cameraCalibrateConstraintLayout = 0x7f08005b;
    
        public static final int cameraCalibrateMessageTextView = 0x7f08005c;
    
        public static final int cameraCalibrateSeparatorView = 0x7f08005d;
    
        public static final int cameraCalibrateTitleTextView = 0x7f08005e;
    
        public static final int cameraCalibrateWifiSwitch = 0x7f08005f;
    
        public static final int cameraCalibrationConfirmButton = 0x7f080060;
    
        public static final int cameraCalibrationProgressBar = 0x7f080061;
    
        public static final int cameraCalibrationSurface = 0x7f080062;
    
        public static final int cameraControlDialogMessageTextView = 0x7f080063;
    
        public static final int cameraControlDialogNegativeButton = 0x7f080064;
    
        public static final int cameraControlDialogPositiveButton = 0x7f080065;
    
        public static final int cameraControlDialogTitleView = 0x7f080066;
    
        public static final int cameraControllerCancelButton = 0x7f080067;
    
        public static final int cameraControllerConnectButton = 0x7f080068;
    
        public static final int cameraControllerDisconnectButton = 0x7f080069;
    
        public static final int cameraControllerMenuImageButton = 0x7f08006a;
    
        public static final int cameraControllerProgressBar = 0x7f08006b;
    
        public static final int cameraControllerStatusImageView = 0x7f08006c;
    
        public static final int cameraControllerStatusTextView = 0x7f08006d;
    
        public static final int cameraInstallerLogOutButton = 0x7f08006e;
    
        public static final int cameraInstallerMessageTextView = 0x7f08006f;
    
        public static final int cameraInstallerNotFoundTextView = 0x7f080070;
    
        public static final int cameraInstallerProgressBar = 0x7f080071;
    
        public static final int cameraInstallerRetryButton = 0x7f080072;
    
        public static final int cameraInstallerSelectCameraTextView = 0x7f080073;
    
        public static final int cameraInstallerSelectRecyclerView = 0x7f080074;
    
        public static final int cameraInstallerToolbar = 0x7f080075;
    
        public static final int cameraLayoutSeparatorView = 0x7f080076;
    
        public static final int cameraSelectCancelButton = 0x7f080077;
    
        public static final int cameraSelectDialogRecyclerView = 0x7f080078;
    
        public static final int cameraSelectDialogTitleTextView = 0x7f080079;
    
        public static final int cameraSelectListItemTextView = 0x7f08007a;
    
        public static final int cameraSelectNoResultsTextView = 0x7f08007b;
    
        public static final int cameraSelectRetryButton = 0x7f08007c;
    
        public static final int cameraSelectWifiProgressBar = 0x7f08007d;
    
        public static final int cameraSettingsSeparatorView2 = 0x7f08007e;
    
        public static final int cameraSettingsWifiConstraintLayout = 0x7f08007f;
    
        public static final int cameraSettingsWifiMessageTextView = 0x7f080080;
    
        public static final int cameraSettingsWifiTitleTextView = 0x7f080081;
    
        public static final int cameraSetupToolbar = 0x7f080082;
    
        public static final int cancel_action = 0x7f080083;
    
        public static final int center = 0x7f080084;
    
        public static final int centerCrop = 0x7f080085;
    
        public static final int center_horizontal = 0x7f080086;
    
        public static final int center_vertical = 0x7f080087;
    
        public static final int chains = 0x7f080088;
    
        public static final int checkbox = 0x7f080089;
    
        public static final int chronometer = 0x7f08008a;
    
        public static final int clip_horizontal = 0x7f08008b;
    
        public static final int clip_vertical = 0x7f08008c;
    
        public static final int collapseActionView = 0x7f08008d;
    
        public static final int confirm_button = 0x7f08008e;
    
        public static final int container = 0x7f08008f;
    
        public static final int content = 0x7f080090;
    
        public static final int contentPanel = 0x7f080091;
    
        public static final int controller_camera_layout = 0x7f080092;
    
        public static final int coordinator = 0x7f080093;
    
        public static final int cos = 0x7f080094;
    
        public static final int createDvirSpacer = 0x7f080095;
    
        public static final int custom = 0x7f080096;
    
        public static final int customPanel = 0x7f080097;
    
        public static final int dark = 0x7f080098;
    
        public static final int decelerate = 0x7f080099;
    
        public static final int decor_content_parent = 0x7f08009a;
    
        public static final int default_activity_button = 0x7f08009b;
    
        public static final int defectCodeItemTwistImageView = 0x7f08009c;
    
        public static final int defectCodeList = 0x7f08009d;
    
        public static final int defectCodeName = 0x7f08009e;
    
        public static final int defectListItemDefectNameTextView = 0x7f08009f;
    
        public static final int defectListItemRemoveButton = 0x7f0800a0;
    
        public static final int defectListItemSubDefectNameTextView = 0x7f0800a1;
    
        public static final int defectRepairListItemDefectNameTextView = 0x7f0800a2;
    
        public static final int defectRepairListItemRepairCheckbox = 0x7f0800a3;
    
        public static final int defectRepairListItemSubDefectNameTextView = 0x7f0800a4;
    
        public static final int defect_list = 0x7f0800a5;
    
        public static final int deltaRelative = 0x7f0800a6;
    
        public static final int design_bottom_sheet = 0x7f0800a7;
    
        public static final int design_menu_item_action_area = 0x7f0800a8;
    
        public static final int design_menu_item_action_area_stub = 0x7f0800a9;
    
        public static final int design_menu_item_text = 0x7f0800aa;
    
        public static final int design_navigation_view = 0x7f0800ab;
    
        public static final int dialog_message = 0x7f0800ac;
    
        public static final int dimensions = 0x7f0800ad;
    
        public static final int direct = 0x7f0800ae;
    
        public static final int disableHome = 0x7f0800af;
    
        public static final int dragDown = 0x7f0800b0;
    
        public static final int dragLeft = 0x7f0800b1;
    
        public static final int dragRight = 0x7f0800b2;
    
        public static final int dragUp = 0x7f0800b3;
    
        public static final int driver_name = 0x7f0800b4;
    
        public static final int dvirBottomSeparatorView = 0x7f0800b5;
    
        public static final int dvirCompletedDateLabelTextView = 0x7f0800b6;
    
        public static final int dvirCompletedDateTextView = 0x7f0800b7;
    
        public static final int dvirContentContainerScrollView = 0x7f0800b8;
    
        public static final int dvirCreatorLabelTextView = 0x7f0800b9;
    
        public static final int dvirCreatorTextView = 0x7f0800ba;
    
        public static final int dvirDetailsLabelTextView = 0x7f0800bb;
    
        public static final int dvirDetailsTextView = 0x7f0800bc;
    
        public static final int dvirHeaderSeparatorView = 0x7f0800bd;
    
        public static final int dvirIssueHeaderTextView = 0x7f0800be;
    
        public static final int dvirIssueIconImageView = 0x7f0800bf;
    
        public static final int dvirIssueMessageTextView = 0x7f0800c0;
    
        public static final int dvirIssueOverlayConstraintLayout = 0x7f0800c1;
    
        public static final int dvirLoadingProgressBar = 0x7f0800c2;
    
        public static final int dvirOdometerLabelTextView = 0x7f0800c3;
    
        public static final int dvirOdometerTextView = 0x7f0800c4;
    
        public static final int dvirTripTypeTextView = 0x7f0800c5;
    
        public static final int dvirVehicleDescriptionLabelTextView = 0x7f0800c6;
    
        public static final int dvirVehicleDescriptionTextView = 0x7f0800c7;
    
        public static final int dvirVehicleDetailsConstraintLayout = 0x7f0800c8;
    
        public static final int dvirVehicleDetailsLicensePlate = 0x7f0800c9;
    
        public static final int dvirVehicleInspectionLabelTextView = 0x7f0800ca;
    
        public static final int dvirVehicleLabelTextView = 0x7f0800cb;
    
        public static final int dvirVehicleSeparatorView = 0x7f0800cc;
    
        public static final int dvirVehicleStatusConstraintLayout = 0x7f0800cd;
    
        public static final int dvirVehicleStatusLabelTextView = 0x7f0800ce;
    
        public static final int dvirVehicleStatusTextView = 0x7f0800cf;
    
        public static final int dvirVehicleVinLabelTextView = 0x7f0800d0;
    
        public static final int dvirVehicleVinTextView = 0x7f0800d1;
    
        public static final int dvir_notes = 0x7f0800d2;
    
        public static final int dvir_time = 0x7f0800d3;
    
        public static final int dvir_type = 0x7f0800d4;
    
        public static final int easeIn = 0x7f0800d5;
    
        public static final int easeInOut = 0x7f0800d6;
    
        public static final int easeOut = 0x7f0800d7;
    
        public static final int edit_query = 0x7f0800d8;
    
        public static final int end = 0x7f0800d9;
    
        public static final int end_padder = 0x7f0800da;
    
        public static final int enterAlways = 0x7f0800db;
    
        public static final int enterAlwaysCollapsed = 0x7f0800dc;
    
        public static final int errorDialogMessageTextView = 0x7f0800dd;
    
        public static final int errorDialogNegativeButton = 0x7f0800de;
    
        public static final int errorDialogPositiveButton = 0x7f0800df;
    
        public static final int exitUntilCollapsed = 0x7f0800e0;
    
        public static final int expand_activities_button = 0x7f0800e1;
    
        public static final int expanded_menu = 0x7f0800e2;
    
        public static final int fill = 0x7f0800e3;
    
        public static final int fill_horizontal = 0x7f0800e4;
    
        public static final int fill_parent = 0x7f0800e5;
    
        public static final int fill_vertical = 0x7f0800e6;
    
        public static final int filled = 0x7f0800e7;
    
        public static final int fitCenter = 0x7f0800e8;
    
        public static final int fitXY = 0x7f0800e9;
    
        public static final int fixed = 0x7f0800ea;
    
        public static final int flip = 0x7f0800eb;
    
        public static final int forever = 0x7f0800ec;
    
        public static final int ghost_view = 0x7f0800ed;
    
        public static final int gone = 0x7f0800ee;
    
        public static final int group_divider = 0x7f0800ef;
    
        public static final int groups = 0x7f0800f0;
    
        public static final int header_separator = 0x7f0800f1;
    
        public static final int home = 0x7f0800f2;
    
        public static final int homeAsUp = 0x7f0800f3;
    
        public static final int horizontal = 0x7f0800f4;
    
        public static final int icon = 0x7f0800f5;
    
        public static final int icon_group = 0x7f0800f6;
    
        public static final int icon_only = 0x7f0800f7;
    
        public static final int ifRoom = 0x7f0800f8;
    
        public static final int image = 0x7f0800f9;
    
        public static final int info = 0x7f0800fa;
    
        public static final int inspection_notes = 0x7f0800fb;
    
        public static final int inspection_notes_label = 0x7f0800fc;
    
        public static final int invisible = 0x7f0800fd;
    
        public static final int italic = 0x7f0800fe;
    
        public static final int item_touch_helper_previous_elevation = 0x7f0800ff;
    
        public static final int jumpToEnd = 0x7f080100;
    
        public static final int jumpToStart = 0x7f080101;
    
        public static final int labeled = 0x7f080102;
    
        public static final int largeLabel = 0x7f080103;
    
        public static final int left = 0x7f080104;
    
        public static final int light = 0x7f080105;
    
        public static final int line1 = 0x7f080106;
    
        public static final int line3 = 0x7f080107;
    
        public static final int linear = 0x7f080108;
    
        public static final int listMode = 0x7f080109;
    
        public static final int list_item = 0x7f08010a;
    
        public static final int loginErrorTextView = 0x7f08010b;
    
        public static final int loginLoadingProgressBar = 0x7f08010c;
    
        public static final int loginLoginButton = 0x7f08010d;
    
        public static final int loginLogoImageView = 0x7f08010e;
    
        public static final int loginPhoneNumberEditText = 0x7f08010f;
    
        public static final int logout_button = 0x7f080110;
    
        public static final int mainActivityContainer = 0x7f080111;
    
        public static final int mainFab = 0x7f080112;
    
        public static final int masked = 0x7f080113;
    
        public static final int meBottomSheetAssignmentButton = 0x7f080114;
    
        public static final int meBottomSheetConstraintLayout = 0x7f080115;
    
        public static final int meContentConstraintLayout = 0x7f080116;
    
        public static final int meDimOverlayView = 0x7f080117;
    
        public static final int meDriverNameTextView = 0x7f080118;
    
        public static final int meEventRecyclerView = 0x7f080119;
    
        public static final int meHeaderConstraintLayout = 0x7f08011a;
    
        public static final int meHoursSummaryLabelTextView = 0x7f08011b;
    
        public static final int meHoursSummaryTextView = 0x7f08011c;
    
        public static final int meLogoutButton = 0x7f08011d;
    
        public static final int meMilesSummaryLabelTextView = 0x7f08011e;
    
        public static final int meMilesSummaryTextView = 0x7f08011f;
    
        public static final int meMpgSummaryLabelTextView = 0x7f080120;
    
        public static final int meMpgSummaryTextView = 0x7f080121;
    
        public static final int meProfileImageImageView = 0x7f080122;
    
        public static final int meSettingsButtonImageView = 0x7f080123;
    
        public static final int meSummaryConstraintLayout = 0x7f080124;
    
        public static final int meSummaryHeaderSeparatorLeftView = 0x7f080125;
    
        public static final int meSummaryHeaderSeparatorRightView = 0x7f080126;
    
        public static final int meSummaryHeaderTextView = 0x7f080127;
    
        public static final int meTripsSummaryLabelTextView = 0x7f080128;
    
        public static final int meTripsSummaryTextView = 0x7f080129;
    
        public static final int meVehicleIdTextView = 0x7f08012a;
    
        public static final int media_actions = 0x7f08012b;
    
        public static final int message = 0x7f08012c;
    
        public static final int messageContainerConstraintLayout = 0x7f08012d;
    
        public static final int messageDateIndicatorTextView = 0x7f08012e;
    
        public static final int messageMessageContentTextView = 0x7f08012f;
    
        public static final int messageSentTimeTextView = 0x7f080130;
    
        public static final int messageUnsentAlertImageView = 0x7f080131;
    
        public static final int messagingControllerConstraintLayout = 0x7f080132;
    
        public static final int messagingMessageBoxBackdropView = 0x7f080133;
    
        public static final int messagingMessageEntryEditText = 0x7f080134;
    
        public static final int messagingMessageListRecyclerView = 0x7f080135;
    
        public static final int messagingSendButton = 0x7f080136;
    
        public static final int middle = 0x7f080137;
    
        public static final int mini = 0x7f080138;
    
        public static final int mtrl_child_content_container = 0x7f080139;
    
        public static final int mtrl_internal_children_alpha_tag = 0x7f08013a;
    
        public static final int multiply = 0x7f08013b;
    
        public static final int navigation_header_container = 0x7f08013c;
    
        public static final int never = 0x7f08013d;
    
        public static final int none = 0x7f08013e;
    
        public static final int normal = 0x7f08013f;
    
        public static final int notes_container = 0x7f080140;
    
        public static final int notification_background = 0x7f080141;
    
        public static final int notification_main_column = 0x7f080142;
    
        public static final int notification_main_column_container = 0x7f080143;
    
        public static final int outline = 0x7f080144;
    
        public static final int outsideScreen = 0x7f080145;
    
        public static final int packed = 0x7f080146;
    
        public static final int parallax = 0x7f080147;
    
        public static final int parent = 0x7f080148;
    
        public static final int parentPanel = 0x7f080149;
    
        public static final int parentRelative = 0x7f08014a;
    
        public static final int parent_matrix = 0x7f08014b;
    
        public static final int path = 0x7f08014c;
    
        public static final int pathRelative = 0x7f08014d;
    
        public static final int percent = 0x7f08014e;
    
        public static final int pin = 0x7f08014f;
    
        public static final int position = 0x7f080150;
    
        public static final int progress_circular = 0x7f080151;
    
        public static final int progress_horizontal = 0x7f080152;
    
        public static final int radio = 0x7f080153;
    
        public static final int ratio = 0x7f080154;
    
        public static final int rectangles = 0x7f080155;
    
        public static final int repair_defect_root = 0x7f080156;
    
        public static final int repairsApproveButton = 0x7f080157;
    
        public static final int repairsContentNestedScrollView = 0x7f080158;
    
        public static final int repairsDefectsRecyclerView = 0x7f080159;
    
        public static final int repairsHeaderTextView = 0x7f08015a;
    
        public static final int repairsLoadingProgressBar = 0x7f08015b;
    
        public static final int reverseSawtooth = 0x7f08015c;
    
        public static final int right = 0x7f08015d;
    
        public static final int right_icon = 0x7f08015e;
    
        public static final int right_side = 0x7f08015f;
    
        public static final int safe_to_operate_button = 0x7f080160;
    
        public static final int save_image_matrix = 0x7f080161;
    
        public static final int save_non_transition_alpha = 0x7f080162;
    
        public static final int save_scale_type = 0x7f080163;
    
        public static final int sawtooth = 0x7f080164;
    
        public static final int scan_qr_button = 0x7f080165;
    
        public static final int screen = 0x7f080166;
    
        public static final int scroll = 0x7f080167;
    
        public static final int scrollIndicatorDown = 0x7f080168;
    
        public static final int scrollIndicatorUp = 0x7f080169;
    
        public static final int scrollView = 0x7f08016a;
    
        public static final int scrollable = 0x7f08016b;
    
        public static final int search_badge = 0x7f08016c;
    
        public static final int search_bar = 0x7f08016d;
    
        public static final int search_button = 0x7f08016e;
    
        public static final int search_close_btn = 0x7f08016f;
    
        public static final int search_edit_frame = 0x7f080170;
    
        public static final int search_go_btn = 0x7f080171;
    
        public static final int search_mag_icon = 0x7f080172;
    
        public static final int search_plate = 0x7f080173;
    
        public static final int search_src_text = 0x7f080174;
    
        public static final int search_voice_btn = 0x7f080175;
    
        public static final int select_dialog_listview = 0x7f080176;
    
        public static final int selected = 0x7f080177;
    
        public static final int shortcut = 0x7f080178;
    
        public static final int showCustom = 0x7f080179;
    
        public static final int showHome = 0x7f08017a;
    
        public static final int showTitle = 0x7f08017b;
    
        public static final int sin = 0x7f08017c;
    
        public static final int smallLabel = 0x7f08017d;
    
        public static final int snackbar_action = 0x7f08017e;
    
        public static final int snackbar_text = 0x7f08017f;
    
        public static final int snap = 0x7f080180;
    
        public static final int snapMargins = 0x7f080181;
    
        public static final int spacer = 0x7f080182;
    
        public static final int spline = 0x7f080183;
    
        public static final int split_action_bar = 0x7f080184;
    
        public static final int spread = 0x7f080185;
    
        public static final int spread_inside = 0x7f080186;
    
        public static final int square = 0x7f080187;
    
        public static final int src_atop = 0x7f080188;
    
        public static final int src_in = 0x7f080189;
    
        public static final int src_over = 0x7f08018a;
    
        public static final int standard = 0x7f08018b;
    
        public static final int start = 0x7f08018c;
    
        public static final int startHorizontal = 0x7f08018d;
    
        public static final int startVertical = 0x7f08018e;
    
        public static final int status_bar_latest_event_content = 0x7f08018f;
    
        public static final int stretch = 0x7f080190;
    
        public static final int subDefectCodeNameTextView = 0x7f080191;
    
        public static final int subDefectCodeSelectedIndicatorImageView = 0x7f080192;
    
        public static final int submenuarrow = 0x7f080193;
    
        public static final int submit_area = 0x7f080194;
    
        public static final int tabMode = 0x7f080195;
    
        public static final int tag_transition_group = 0x7f080196;
    
        public static final int tag_unhandled_key_event_manager = 0x7f080197;
    
        public static final int tag_unhandled_key_listeners = 0x7f080198;
    
        public static final int text = 0x7f080199;
    
        public static final int text2 = 0x7f08019a;
    
        public static final int textSpacerNoButtons = 0x7f08019b;
    
        public static final int textSpacerNoTitle = 0x7f08019c;
    
        public static final int textStart = 0x7f08019d;
    
        public static final int text_input_password_toggle = 0x7f08019e;
    
        public static final int textinput_counter = 0x7f08019f;
    
        public static final int textinput_error = 0x7f0801a0;
    
        public static final int textinput_helper_text = 0x7f0801a1;
    
        public static final int time = 0x7f0801a2;
    
        public static final int title = 0x7f0801a3;
    
        public static final int titleDividerNoCustom = 0x7f0801a4;
    
        public static final int title_template = 0x7f0801a5;
    
        public static final int toggle = 0x7f0801a6;
    
        public static final int toolbar = 0x7f0801a7;
    
        public static final int top = 0x7f0801a8;
    
        public static final int topPanel = 0x7f0801a9;
    
        public static final int touch_outside = 0x7f0801aa;
    
        public static final int transitionToEnd = 0x7f0801ab;
    
        public static final int transitionToStart = 0x7f0801ac;
    
        public static final int transition_current_scene = 0x7f0801ad;
    
        public static final int transition_layout_save = 0x7f0801ae;
    
        public static final int transition_position = 0x7f0801af;
    
        public static final int transition_scene_layoutid_cache = 0x7f0801b0;
    
        public static final int transition_transform = 0x7f0801b1;
    
        public static final int triangle = 0x7f0801b2;
    
        public static final int uniform = 0x7f0801b3;
    
        public static final int unlabeled = 0x7f0801b4;
    
        public static final int unsafe_to_operate_button = 0x7f0801b5;
    
        public static final int up = 0x7f0801b6;
    
        public static final int useLogo = 0x7f0801b7;
    
        public static final int vertical = 0x7f0801b8;
    
        public static final int view_offset_helper = 0x7f0801b9;
    
        public static final int visible = 0x7f0801ba;
    
        public static final int wide = 0x7f0801bb;
    
        public static final int withText = 0x7f0801bc;
    
        public static final int wrap = 0x7f0801bd;
    
        public static final int wrap_content = 0x7f0801be;
    
        public static final int zxing_back_button = 0x7f0801bf;
    
        public static final int zxing_barcode_scanner = 0x7f0801c0;
    
        public static final int zxing_barcode_surface = 0x7f0801c1;
    
        public static final int zxing_camera_closed = 0x7f0801c2;
    
        public static final int zxing_camera_error = 0x7f0801c3;
    
        public static final int zxing_decode = 0x7f0801c4;
    
        public static final int zxing_decode_failed = 0x7f0801c5;
    
        public static final int zxing_decode_succeeded = 0x7f0801c6;
    
        public static final int zxing_possible_result_points = 0x7f0801c7;
    
        public static final int zxing_preview_failed = 0x7f0801c8;
    
        public static final int zxing_prewiew_size_ready = 0x7f0801c9;
    
        public static final int zxing_status_view = 0x7f0801ca;
    
        public static final int zxing_viewfinder_view = 0x7f0801cb;
    
    }
}
