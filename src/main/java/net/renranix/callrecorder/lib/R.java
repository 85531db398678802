package net.renranix.callrecorder.lib;

public final class R {
    public static final class array {
        public static final int arrNotificationOptions=0x7f060000;
        public static final int arrNotificationOptionsVals=0x7f060001;
        public static final int arrRecFormatOptions=0x7f060002;
        public static final int arrRecFormatOptionsVals=0x7f060003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn_donate=0x7f020000;
        public static final int btn_donate_img=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int icon_mic_black_pro=0x7f020003;
        public static final int icon_mic_pro=0x7f020004;
        public static final int no_mic=0x7f020005;
        public static final int ok_mic=0x7f020006;
        public static final int widget_bg=0x7f020007;
    }
    public static final class id {
        public static final int btnKeepOneMonth=0x7f070007;
        public static final int btnKeepOneYear=0x7f07000a;
        public static final int btnKeepSixMonths=0x7f070009;
        public static final int btnKeepThreeMonths=0x7f070008;
        public static final int btnToggleRecordingOnWidget=0x7f07000b;
        public static final int btnUpgrade=0x7f070003;
        public static final int dlgDeleteRecs=0x7f070004;
        public static final int layAboutDlg=0x7f070000;
        public static final int txtAboutContents=0x7f070002;
        public static final int widget36=0x7f070001;
        public static final int widget67=0x7f070005;
        public static final int widget68=0x7f070006;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int dlg_del_old_recs=0x7f030001;
        public static final int widget_layout=0x7f030002;
    }
    public static final class string {
        public static final int advancedGroupTitle=0x7f050006;
        public static final int app_name=0x7f05002d;
        public static final int behaviorGroupTitle=0x7f050002;
        public static final int btnCloseDelRecDlgTxt=0x7f05001e;
        public static final int btnKeepOneMonthTxt=0x7f05001f;
        public static final int btnKeepOneYearTxt=0x7f050022;
        public static final int btnKeepSixMonthsTxt=0x7f050021;
        public static final int btnKeepThreeMonthsTxt=0x7f050020;
        public static final int chkEnableRecording=0x7f050007;
        public static final int chkEnableRecordingFromMic=0x7f050009;
        public static final int chkEnableRecordingFromMicSummary=0x7f050005;
        public static final int chkEnableRecordingFromMicTxt=0x7f05000a;
        public static final int chkEnableRecordingSummary=0x7f050003;
        public static final int chkEnableRecordingTxt=0x7f050008;
        public static final int delete_aborted_notification=0x7f050029;
        public static final int deleted_months_notification=0x7f050027;
        public static final int dlgAbout=0x7f050019;
        public static final int dlgAboutTitle=0x7f05001a;
        public static final int dlgAboutTxt=0x7f05001b;
        public static final int dlgDelConfimCancelBtnTxt=0x7f050023;
        public static final int dlgDelConfimOkBtnTxt=0x7f050024;
        public static final int dlgDelConfimTitle=0x7f050026;
        public static final int dlgDelConfimTxt=0x7f050025;
        public static final int dlgDelOldRecs=0x7f05001c;
        public static final int dlgDelOldRecsTitle=0x7f05001d;
        public static final int infoGroupTitle=0x7f050004;
        public static final int mnuDebugSummary=0x7f05002b;
        public static final int mnuDebugTxt=0x7f05002c;
        public static final int nothing_to_del_notification=0x7f050028;
        public static final int pageMinFileLenToKeepSummary=0x7f05000d;
        public static final int pageMinFileLenToKeepTitle=0x7f05000c;
        public static final int prefDonateSummary=0x7f050001;
        public static final int prefDonateTitle=0x7f050000;
        public static final int radNotificationType=0x7f050014;
        public static final int radNotificationTypeTxt=0x7f050015;
        public static final int radRecordingFormat=0x7f050016;
        public static final int radRecordingFormatSumary=0x7f050018;
        public static final int radRecordingFormatTxt=0x7f050017;
        public static final int recording_started_notification=0x7f05002a;
        public static final int txtMinFileLenToKeep=0x7f05000b;
        public static final int txtMinFileLenToKeepIncoming=0x7f05000f;
        public static final int txtMinFileLenToKeepIncomingSummary=0x7f050012;
        public static final int txtMinFileLenToKeepIncomingTxt=0x7f050013;
        public static final int txtMinFileLenToKeepOutgoing=0x7f05000e;
        public static final int txtMinFileLenToKeepOutgoingSummary=0x7f050010;
        public static final int txtMinFileLenToKeepOutgoingTxt=0x7f050011;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int widget_info=0x7f040001;
    }
}
