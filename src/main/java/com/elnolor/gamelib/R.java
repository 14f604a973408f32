package com.elnolor.gamelib;

/**
 * 资源
 * 
 * 
 */
public final class R {
	public static final class drawable {
		public static final int ic_launcher = 2130837518;
	}

	public static final class style {
		public static final int AppBaseTheme = 2131296266;
		public static final int AppTheme = 2131296265;
	}

	public static final class string {
		public static final int H5gameLib_reconnect = 2131034213;
		public static final int H5gameLib_start_error = 2131034211;
		public static final int H5gameLib_net_error_title = 2131034210;
		public static final int H5gameLib_net_error = 2131034212;
		public static final int app_name = 2131034205;
		public static final int H5gameLib_tips = 2131034209;
		public static final int H5gameLib_game_initing1 = 2131034218;
		public static final int H5gameLib_game_initing = 2131034217;
		public static final int H5gameLib_game_loading = 2131034215;
		public static final int H5gameLib_game_downloading = 2131034216;
		public static final int H5gameLib_game_initing2 = 2131034219;
		public static final int H5gameLib_game_initing3 = 2131034220;
		public static final int H5gameLib_game_initing4 = 2131034221;
		public static final int H5gameLib_game_initing5 = 2131034222;
		public static final int H5gameLib_game_initing6 = 2131034223;
		public static final int H5gameLib_game_initing7 = 2131034224;
		public static final int H5gameLib_game_initing8 = 2131034225;
		public static final int H5gameLib_game_initing9 = 2131034226;
		public static final int H5gameLib_game_initing10 = 2131034227;
		public static final int H5gameLib_game_initing11 = 2131034228;
		public static final int H5gameLib_game_initing12 = 2131034229;
		public static final int H5gameLib_game_initing13 = 2131034230;
		public static final int H5gameLib_game_initing14 = 2131034231;
		public static final int H5gameLib_game_initing15 = 2131034232;
		public static final int H5gameLib_game_connecting = 2131034233;
		public static final int H5gameLib_game_downloadconfirm = 2131034235;
		public static final int H5gameLib_game_exitConfirm = 2131034234;
		public static final int H5gameLib_game_downloadyes = 2131034236;
		public static final int H5gameLib_exit = 2131034214;
		public static final int H5gameLib_game_downloaderror = 2131034239;
		public static final int H5gameLib_game_downloadno = 2131034237;
		public static final int H5gameLib_game_downloadok = 2131034238;
		public static final int H5gameLib_game_networkchange = 2131034240;
		public static final int H5gameLib_game_no_network = 2131034241;
	}

}
