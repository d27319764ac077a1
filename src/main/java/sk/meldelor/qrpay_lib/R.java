package sk.meldelor.qrpay_lib;

public final class R {
    public static final class string {
        public static final int Amount_mismatch = 2131886115;
        public static final int Connect_error = 2131886203;
        public static final int Device_disconnected = 2131886242;
        public static final int Email = 2131886268;
        public static final int Error_generating_qr = 2131886275;
        public static final int Error_getting_transaction_id = 2131886276;
        public static final int Error_on_prepare_email = 2131886279;
        public static final int Error_reading_transaction_id = 2131886280;
        public static final int Error_waiting_for_notification = 2131886281;
        public static final int Error_with_message = 2131886282;
        public static final int Invalid_A_I_data = 2131886328;
        public static final int Invalid_IBAN = 2131886329;
        public static final int Invalid_input_parameters = 2131886330;
        public static final int Invalid_response = 2131886332;
        public static final int License_for_confirmation = 2131886363;
        public static final int License_invalid = 2131886364;
        public static final int List_transactions = 2131886369;
        public static final int Missing_corporation = 2131886381;
        public static final int Payment_confirmed = 2131886448;
        public static final int Preparing_code_ = 2131886453;
        public static final int Print = 2131886460;
        public static final int Qr_receipt = 2131886487;
        public static final int Scan_qr_code = 2131886569;
        public static final int Send_receipt_by_email = 2131886594;
        public static final int Timeout = 2131886661;
        public static final int Waiting_for_response_ = 2131886714;

        private string() {
        }
    }

    public static final class id {
        public static final int btnCancel = 2131361980;
        public static final int btnOk = 2131361981;
        public static final int btnPrint = 2131361982;
        public static final int buttons_row = 2131362122;
        public static final int emailButton = 2131362323;
        public static final int icon_status = 2131362405;
        public static final int image_qr = 2131362446;
        public static final int imageviewQr = 2131362448;
        public static final int ivQr = 2131362482;
        public static final int keyboard_container = 2131362507;
        public static final int layout_timeout = 2131362532;
        public static final int printButton = 2131362751;
        public static final int progress_bar_loading = 2131362754;
        public static final int progressbar_timeout = 2131362758;
        public static final int progressbar_wait = 2131362759;
        public static final int qr_frame = 2131362762;
        public static final int qr_root = 2131362763;
        public static final int recycler_view_transactions = 2131362815;
        public static final int text = 2131362967;
        public static final int text_amount = 2131363014;
        public static final int text_datetime = 2131363015;
        public static final int toolbar = 2131363050;
        public static final int tvSubtitle = 2131363073;
        public static final int tvTitle = 2131363074;
        public static final int viewPager = 2131363135;

        private id() {
        }
    }

    public static final class drawable {
        public static final int check_48 = 2131230853;
        public static final int check_circle_gray = 2131230854;
        public static final int check_circle_green = 2131230855;
        public static final int close_48 = 2131230856;
        public static final int error_circle_gray = 2131230884;
        public static final int error_circle_red = 2131230885;
        public static final int logo_elio = 2131230969;
        public static final int printer = 2131231022;
        public static final int qr_code = 2131231024;
        public static final int zoubek_bottom = 2131231718;
        public static final int zoubek_top = 2131231719;
        public static final int zub_bottom = 2131231720;
        public static final int zub_top = 2131231721;

        private drawable() {
        }
    }

    public static final class raw {
        public static final int beep = 2131820544;
        public static final int beep2 = 2131820545;

        private raw() {
        }
    }

    public static final class style {
        public static final int Base_Theme_QRPay = 2131951727;
        public static final int Theme_QRPay = 2131952260;

        private style() {
        }
    }

    public static final class layout {
        public static final int activity_presentation = 2131558439;
        public static final int activity_qr_display = 2131558440;
        public static final int activity_transaction_list = 2131558449;
        public static final int fragment_detail_dialog = 2131558494;
        public static final int item_transaction = 2131558495;
        public static final int item_transaction_detail_page = 2131558496;

        private layout() {
        }
    }

    public static final class color {
        public static final int black = 2131099681;
        public static final int white = 2131099971;

        private color() {
        }
    }

    private R() {
    }
}
