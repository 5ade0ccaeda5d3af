package com.evsavio.android;

public final class R {
	public static final class style {
		public static final int PCInstallerPermissionPromptText = 0x7f090000;
		public static final int PCInstallerPermissionPromptButton = 0x7f090001;
	}

	public static final class string {
		public static final int pc_image = 0x7f060001;
		public static final int pc_token_counter_container = 0x7f060000;
		public static final int pc_bank_network_error_dialog_message = 0x7f060002;
		public static final int pc_bank_insufficient_tokens_dialog_message = 0x7f060003;
		public static final int pc_bank_loading_dialog_message = 0x7f060004;
		public static final int pc_installer_no_accounts_dialog_title = 0x7f060005;
		public static final int pc_installer_no_accounts_dialog_message = 0x7f060006;
		public static final int pc_installer_no_accounts_dialog_ok_button = 0x7f060007;
		public static final int pc_installer_error_loading_accounts_dialog_title = 0x7f060008;
		public static final int pc_installer_error_loading_accounts_dialog_message = 0x7f060009;
		public static final int pc_installer_error_loading_accounts_dialog_retry_button = 0x7f06000a;
		public static final int pc_installer_error_loading_accounts_dialog_cancel_button = 0x7f06000b;
		public static final int pc_installer_select_account_dialog_title = 0x7f06000c;
		public static final int pc_installer_select_account_dialog_message = 0x7f06000d;
		public static final int pc_installer_select_account_dialog_refresh_button = 0x7f06000e;
		public static final int pc_installer_error_retrieving_auth_token_dialog_title = 0x7f06000f;
		public static final int pc_installer_error_retrieving_auth_token_dialog_message = 0x7f060010;
		public static final int pc_installer_error_retrieving_auth_token_dialog_retry_button = 0x7f060011;
		public static final int pc_installer_error_retrieving_auth_token_dialog_cancel_button = 0x7f060012;
		public static final int pc_installer_error_retrieving_permissions_dialog_title = 0x7f060013;
		public static final int pc_installer_error_retrieving_permissions_dialog_message = 0x7f060014;
		public static final int pc_installer_error_retrieving_permissions_dialog_retry_button = 0x7f060015;
		public static final int pc_installer_error_retrieving_permissions_dialog_cancel_button = 0x7f060016;
		public static final int pc_installer_error_signing_in_dialog_title = 0x7f060017;
		public static final int pc_installer_error_signing_in_dialog_message = 0x7f060018;
		public static final int pc_installer_error_signing_in_dialog_retry_button = 0x7f060019;
		public static final int pc_installer_error_signing_in_dialog_cancel_button = 0x7f06001a;
		public static final int pc_installer_no_devices_dialog_title = 0x7f06001b;
		public static final int pc_installer_no_devices_dialog_message = 0x7f06001c;
		public static final int pc_installer_no_devices_dialog_ok_button = 0x7f06001d;
		public static final int pc_installer_no_devices_dialog_select_another_account_button = 0x7f06001e;
		public static final int pc_installer_no_devices_dialog_cancel_button = 0x7f06001f;
		public static final int pc_installer_select_device_dialog_title = 0x7f060020;
		public static final int pc_installer_incompatible_device_dialog_title = 0x7f060021;
		public static final int pc_installer_incompatible_device_dialog_message = 0x7f060022;
		public static final int pc_installer_incompatible_device_dialog_select_alternate_device_button = 0x7f060023;
		public static final int pc_installer_incompatible_device_dialog_ok_button = 0x7f060025;
		public static final int pc_installer_incompatible_device_dialog_cancel_button = 0x7f060024;
		public static final int pc_installer_install_error_dialog_title = 0x7f060026;
		public static final int pc_installer_install_error_dialog_message = 0x7f060027;
		public static final int pc_installer_install_error_dialog_retry_button = 0x7f060028;
		public static final int pc_installer_install_error_dialog_cancel_button = 0x7f060029;
		public static final int pc_installer_progress_dialog_loading_account_information_message = 0x7f06002a;
		public static final int pc_installer_progress_dialog_retrieving_app_info_message = 0x7f06002b;
		public static final int pc_installer_progress_dialog_signing_in_message = 0x7f06002c;
		public static final int pc_installer_progress_dialog_checking_install_permitted_message = 0x7f06002d;
		public static final int pc_installer_progress_dialog_initiating_install_message = 0x7f06002e;
		public static final int pc_installer_progress_dialog_installing_message = 0x7f06002f;
		public static final int pc_installer_permission_prompt_icon_description = 0x7f060030;
		public static final int pc_installer_permission_prompt_title = 0x7f060031;
		public static final int pc_installer_permission_prompt_intro_text = 0x7f060032;
		public static final int pc_installer_permission_prompt_permission_list_header_text = 0x7f060033;
		public static final int pc_installer_permission_prompt_cancel_button = 0x7f060034;
		public static final int pc_installer_permission_prompt_install_button = 0x7f060035;
		public static final int pc_installer_permission_list_item_marker_description = 0x7f060036;
		public static final int pc_installer_permission_list_uncategorized_permission_group_label = 0x7f060037;
		public static final int pc_purchasing_progress_dialog_connecting_message = 0x7f060038;
	}
	
	public static final class raw {
		public static final int settings = 0x7f050000;
	}
	
	public static final class layout {
		public static final int pc_bank = 0x7f030000;
		public static final int pc_gifted_token_counter = 0x7f030001;
		public static final int pc_installer_permission_list_item = 0x7f030002;
		public static final int pc_installer_permission_prompt = 0x7f030003;
		public static final int pc_installer_permission_prompt_permission_list_header = 0x7f030004;
		public static final int pc_token_counter = 0x7f030005;
	}

	public static final class id {
        public static final int pc_installer_permission_list_header = 0x7f0a0011;
        public static final int pcBank = 0x7f0a0000;
		public static final int pcGiftedTokenCountText = 0x7f0a0001;
		public static final int pcTokenCountText = 0x7f0a0002;
		public static final int pc_installer_permission_list_item_container = 0x7f0a0003;
		public static final int pc_installer_permission_list_item_label = 0x7f0a0005;
		public static final int pc_installer_permission_list_item_marker = 0x7f0a0004;
		public static final int pc_installer_permission_list_item_permissions_list = 0x7f0a0006;
		public static final int pc_installer_permission_prompt_container = 0x7f0a0007;
		public static final int pc_installer_permission_prompt_header = 0x7f0a0008;
		public static final int pc_installer_permission_prompt_icon = 0x7f0a0009;
		public static final int pc_installer_permission_prompt_header_divider = 0x7f0a000a;
		public static final int pc_installer_permission_prompt_intro_text = 0x7f0a000b;
		public static final int pc_installer_permission_prompt_permission_list = 0x7f0a000c;
		public static final int pc_installer_permission_prompt_footer_divider = 0x7f0a000d;
		public static final int pc_installer_permission_prompt_footer = 0x7f0a000e;
		public static final int pc_installer_permission_prompt_cancel_button = 0x7f0a000f;
		public static final int pc_installer_permission_prompt_install_button = 0x7f0a0010;
	}
	
	public static final class drawable {
		public static final int pc_added_tokens_container = 0x7f020000;
		public static final int pc_gifted_tokens_container = 0x7f020001;
		public static final int pc_installer_permission_list_item_marker = 0x7f020002;
		public static final int pc_installer_permission_prompt_gradient = 0x7f020003;
		public static final int pc_installer_permission_prompt_icon = 0x7f020004;
		public static final int pc_out_of_tokens_animation = 0x7f020005;
		public static final int pc_out_of_tokens_container0 = 0x7f020006;
		public static final int pc_out_of_tokens_container1 = 0x7f020007;
		public static final int pc_tokens_added_animation = 0x7f020008;
		public static final int pc_tokens_container = 0x7f020009;
		public static final int pc_transparent_container = 0x7f02000a;
		public static final int pc_unlocked_game = 0x7f02000b;
	}
	
	public static final class dimen {
		public static final int pc_installer_permission_prompt_text_size = 0x7f080000;
		public static final int pc_installer_permission_prompt_half_text_size = 0x7f080001;
		public static final int pc_installer_permission_prompt_small_text_size = 0x7f080002;
	}
	
	public static final class color {
		public static final int pc_installer_permission_prompt_list_marker_color = 0x7f070000;
		public static final int pc_installer_permission_prompt_default_text_color = 0x7f070001;
		public static final int pc_installer_permission_prompt_light_text_color = 0x7f070002;
		public static final int pc_installer_permission_prompt_dark_text_color = 0x7f070003;
		public static final int pc_installer_permission_prompt_light_divider_color = 0x7f070004;
		public static final int pc_installer_permission_prompt_dark_divider_color = 0x7f070005;
	}
	
	public static final class attr {
	}
	
	public static final class anim {
		public static final int pc_decrement_tokens = 0x7f040000;
	}
}
