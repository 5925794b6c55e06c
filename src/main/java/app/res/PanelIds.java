/*
 * Supplies int constants that other classes read by name. The first part holds lettered literals
 * in eight groups; the rest copies values from the generated R class, mostly R.string with five
 * R.id fields among them. Every field is public static final and read without an instance, and
 * nothing is computed. Read in the order Lower, upper, Lower0, upper0, Lower1, upper1, Lower2,
 * upper2, the literals rise strictly from 2131951697 to 2131952906, so none repeat.
 */
package app.res;

import com.zenvira.whitenoise.pro.R;

/**
 * Placed on the class, the annotation's scope reaches every field. The class is abstract with no
 * instance members, so it serves only as a holder of static values.
 */
@SuppressWarnings("ALL")
public abstract class PanelIds
    {
    /**
     * Upper group, A to Z, 2131951883 to 2131951947. These literals are compile-time constants
     * that javac copies into each reading class, so a changed number only takes effect where
     * callers are recompiled. The group starts 25 above idPanelLowerZ (2131951858) and ends 10
     * below idPanelLowerA0 (2131951957).
     */
    public static final int idPanelA                = 2131951883;
    public static final int idPanelB                = 2131951884;
    public static final int idPanelC                = 2131951885;
    public static final int idPanelD                = 2131951886;
    public static final int idPanelE                = 2131951888;
    public static final int idPanelF                = 2131951889;
    public static final int idPanelG                = 2131951891;
    public static final int idPanelH                = 2131951893;
    public static final int idPanelI                = 2131951900;
    public static final int idPanelJ                = 2131951909;
    public static final int idPanelK                = 2131951910;
    public static final int idPanelL                = 2131951912;
    public static final int idPanelM                = 2131951915;
    public static final int idPanelN                = 2131951916;
    public static final int idPanelO                = 2131951923;
    public static final int idPanelP                = 2131951924;
    public static final int idPanelQ                = 2131951925;
    public static final int idPanelR                = 2131951926;
    public static final int idPanelS                = 2131951927;
    public static final int idPanelT                = 2131951929;
    /**
     * U jumps 8 above T (2131951929 to 2131951937). V to Y lie between 2131951938 and 2131951943
     * before Z at 2131951947.
     */
    public static final int idPanelU                = 2131951937;
    public static final int idPanelV                = 2131951938;
    public static final int idPanelW                = 2131951941;
    public static final int idPanelX                = 2131951942;
    public static final int idPanelY                = 2131951943;
    public static final int idPanelZ                = 2131951947;

    /**
     * Upper group with suffix 0, from 2131952025 to 2131952127. A0 to J0 are ten values in a row.
     * A0 is one above idPanelLowerZ0 (2131952024), and Z0 is one below idPanelLowerA1
     * (2131952128), so this group touches both of its neighbours.
     */
    public static final int idPanelA0           = 2131952025;
    public static final int idPanelB0           = 2131952026;
    public static final int idPanelC0           = 2131952027;
    public static final int idPanelD0           = 2131952028;
    public static final int idPanelE0           = 2131952029;
    public static final int idPanelF0           = 2131952030;
    public static final int idPanelG0           = 2131952031;
    public static final int idPanelH0           = 2131952032;
    public static final int idPanelI0           = 2131952033;
    public static final int idPanelJ0           = 2131952034;
    /**
     * K0 skips 2131952035, then K0 to O0 are five in a row up to 2131952040.
     */
    public static final int idPanelK0           = 2131952036;
    public static final int idPanelL0           = 2131952037;
    public static final int idPanelM0           = 2131952038;
    public static final int idPanelN0           = 2131952039;
    public static final int idPanelO0           = 2131952040;
    /**
     * P0 jumps 17 above O0, and T0 jumps 31 above S0 (2131952071 to 2131952102).
     */
    public static final int idPanelP0           = 2131952057;
    public static final int idPanelQ0           = 2131952064;
    public static final int idPanelR0           = 2131952065;
    public static final int idPanelS0           = 2131952071;
    public static final int idPanelT0           = 2131952102;
    public static final int idPanelU0           = 2131952103;
    public static final int idPanelV0           = 2131952109;
    public static final int idPanelW0           = 2131952122;
    public static final int idPanelX0           = 2131952123;
    public static final int idPanelY0           = 2131952126;
    public static final int idPanelZ0           = 2131952127;

    /**
     * Upper group with suffix 1, 2131952190 to 2131952509. A1 is 5 above idPanelLowerZ1
     * (2131952185). B1 then leaps 113 to 2131952303.
     */
    public static final int idPanelA1           = 2131952190;
    public static final int idPanelB1           = 2131952303;
    public static final int idPanelC1           = 2131952305;
    public static final int idPanelD1           = 2131952307;
    public static final int idPanelE1           = 2131952308;
    public static final int idPanelF1           = 2131952309;
    public static final int idPanelG1           = 2131952312;
    public static final int idPanelH1           = 2131952334;
    public static final int idPanelI1           = 2131952336;
    public static final int idPanelJ1           = 2131952339;
    public static final int idPanelK1           = 2131952340;
    public static final int idPanelL1           = 2131952341;
    public static final int idPanelM1           = 2131952342;
    public static final int idPanelN1           = 2131952343;
    public static final int idPanelO1           = 2131952372;
    public static final int idPanelP1           = 2131952374;
    public static final int idPanelQ1           = 2131952377;
    public static final int idPanelR1           = 2131952381;
    public static final int idPanelS1           = 2131952382;
    public static final int idPanelT1           = 2131952383;
    public static final int idPanelU1           = 2131952390;
    public static final int idPanelV1           = 2131952391;
    /**
     * W1 is 115 above V1 (2131952391 to 2131952506), the widest step in this group. W1 to Z1 then
     * close it with four consecutive values.
     */
    public static final int idPanelW1           = 2131952506;
    public static final int idPanelX1           = 2131952507;
    public static final int idPanelY1           = 2131952508;
    public static final int idPanelZ1           = 2131952509;

    /**
     * Upper group with suffix 2 has 22 names, A2 to V2, from 2131952795 to 2131952906. A2 is 84
     * above idPanelLowerZ2 (2131952711), and V2 is the largest literal in the class.
     */
    public static final int idPanelA2           = 2131952795;
    /**
     * B2 jumps 56 above A2. B2 to I2 then stay within 13 of each other (2131952851 to 2131952864).
     */
    public static final int idPanelB2           = 2131952851;
    public static final int idPanelC2           = 2131952857;
    public static final int idPanelD2           = 2131952858;
    public static final int idPanelE2           = 2131952859;
    public static final int idPanelF2           = 2131952860;
    public static final int idPanelG2           = 2131952862;
    public static final int idPanelH2           = 2131952863;
    public static final int idPanelI2           = 2131952864;
    public static final int idPanelJ2           = 2131952870;
    public static final int idPanelK2           = 2131952871;
    public static final int idPanelL2           = 2131952872;
    public static final int idPanelM2           = 2131952873;
    public static final int idPanelN2           = 2131952874;
    public static final int idPanelO2           = 2131952876;
    public static final int idPanelP2           = 2131952881;
    public static final int idPanelQ2           = 2131952884;
    public static final int idPanelR2           = 2131952886;
    /**
     * S2 is 12 above R2 (2131952886 to 2131952898). S2 and T2 are a consecutive pair, and so are
     * U2 and V2.
     */
    public static final int idPanelS2           = 2131952898;
    public static final int idPanelT2           = 2131952899;
    public static final int idPanelU2           = 2131952905;
    public static final int idPanelV2           = 2131952906;

    /**
     * Lower group, A to Z, holding the smallest literals, 2131951697 to 2131951858. idPanelLowerZ
     * is 25 below idPanelA, so the Lower group comes first in value despite its name.
     */
    public static final int idPanelLowerA           = 2131951697;
    public static final int idPanelLowerB           = 2131951700;
    public static final int idPanelLowerC           = 2131951725;
    public static final int idPanelLowerD           = 2131951727;
    public static final int idPanelLowerE           = 2131951734;
    public static final int idPanelLowerF           = 2131951745;
    public static final int idPanelLowerG           = 2131951746;
    public static final int idPanelLowerH           = 2131951747;
    public static final int idPanelLowerI           = 2131951756;
    public static final int idPanelLowerJ           = 2131951757;
    public static final int idPanelLowerK           = 2131951761;
    public static final int idPanelLowerL           = 2131951762;
    public static final int idPanelLowerM           = 2131951767;
    public static final int idPanelLowerN           = 2131951768;
    public static final int idPanelLowerO           = 2131951773;
    public static final int idPanelLowerP           = 2131951779;
    public static final int idPanelLowerQ           = 2131951780;
    /**
     * S is 35 above R (2131951788 to 2131951823), the widest step in this group.
     */
    public static final int idPanelLowerR           = 2131951788;
    public static final int idPanelLowerS           = 2131951823;
    public static final int idPanelLowerT           = 2131951825;
    public static final int idPanelLowerU           = 2131951833;
    public static final int idPanelLowerV           = 2131951835;
    public static final int idPanelLowerW           = 2131951836;
    public static final int idPanelLowerX           = 2131951837;
    public static final int idPanelLowerY           = 2131951846;
    public static final int idPanelLowerZ           = 2131951858;

    /**
     * Lower group with suffix 0, 2131951957 to 2131952024. A0 is 10 above idPanelZ (2131951947),
     * and Z0 is one below idPanelA0.
     */
    public static final int idPanelLowerA0       = 2131951957;
    public static final int idPanelLowerB0       = 2131951961;
    public static final int idPanelLowerC0       = 2131951963;
    public static final int idPanelLowerD0       = 2131951964;
    public static final int idPanelLowerE0       = 2131951965;
    public static final int idPanelLowerF0       = 2131951966;
    public static final int idPanelLowerG0       = 2131951968;
    public static final int idPanelLowerH0       = 2131951971;
    public static final int idPanelLowerI0       = 2131951977;
    public static final int idPanelLowerJ0       = 2131951978;
    public static final int idPanelLowerK0       = 2131951979;
    public static final int idPanelLowerL0       = 2131951980;
    public static final int idPanelLowerM0       = 2131951983;
    public static final int idPanelLowerN0       = 2131951984;
    /**
     * O0 is 14 above N0 and P0 is 11 above O0. P0 to U0 then rise one at a time, 2131952009 to
     * 2131952014.
     */
    public static final int idPanelLowerO0       = 2131951998;
    public static final int idPanelLowerP0       = 2131952009;
    public static final int idPanelLowerQ0       = 2131952010;
    public static final int idPanelLowerR0       = 2131952011;
    public static final int idPanelLowerS0       = 2131952012;
    public static final int idPanelLowerT0       = 2131952013;
    public static final int idPanelLowerU0       = 2131952014;
    public static final int idPanelLowerV0       = 2131952016;
    public static final int idPanelLowerW0       = 2131952018;
    public static final int idPanelLowerX0       = 2131952019;
    public static final int idPanelLowerY0       = 2131952023;
    public static final int idPanelLowerZ0       = 2131952024;

    /**
     * Lower group with suffix 1. A1 to R1 are eighteen consecutive values, 2131952128 to
     * 2131952145. A1 is one above idPanelZ0 (2131952127).
     */
    public static final int idPanelLowerA1       = 2131952128;
    public static final int idPanelLowerB1       = 2131952129;
    public static final int idPanelLowerC1       = 2131952130;
    public static final int idPanelLowerD1       = 2131952131;
    public static final int idPanelLowerE1       = 2131952132;
    public static final int idPanelLowerF1       = 2131952133;
    public static final int idPanelLowerG1       = 2131952134;
    public static final int idPanelLowerH1       = 2131952135;
    public static final int idPanelLowerI1       = 2131952136;
    public static final int idPanelLowerJ1       = 2131952137;
    public static final int idPanelLowerK1       = 2131952138;
    public static final int idPanelLowerL1       = 2131952139;
    public static final int idPanelLowerM1       = 2131952140;
    public static final int idPanelLowerN1       = 2131952141;
    public static final int idPanelLowerO1       = 2131952142;
    public static final int idPanelLowerP1       = 2131952143;
    public static final int idPanelLowerQ1       = 2131952144;
    public static final int idPanelLowerR1       = 2131952145;
    /**
     * S1 skips 2131952146. The rest of the group spreads out to Z1 at 2131952185, with Y1 14 above
     * X1.
     */
    public static final int idPanelLowerS1       = 2131952147;
    public static final int idPanelLowerT1       = 2131952153;
    public static final int idPanelLowerU1       = 2131952154;
    public static final int idPanelLowerV1       = 2131952160;
    public static final int idPanelLowerW1       = 2131952165;
    public static final int idPanelLowerX1       = 2131952166;
    public static final int idPanelLowerY1       = 2131952180;
    public static final int idPanelLowerZ1       = 2131952185;

    /**
     * Lower group with suffix 2, 2131952513 to 2131952711. A2 is 4 above idPanelZ1 (2131952509),
     * and Z2 is 84 below idPanelA2.
     */
    public static final int idPanelLowerA2       = 2131952513;
    public static final int idPanelLowerB2       = 2131952517;
    public static final int idPanelLowerC2       = 2131952520;
    public static final int idPanelLowerD2       = 2131952531;
    public static final int idPanelLowerE2       = 2131952532;
    public static final int idPanelLowerF2       = 2131952534;
    public static final int idPanelLowerG2       = 2131952539;
    public static final int idPanelLowerH2       = 2131952540;
    public static final int idPanelLowerI2       = 2131952542;
    public static final int idPanelLowerJ2       = 2131952545;
    public static final int idPanelLowerK2       = 2131952558;
    public static final int idPanelLowerL2       = 2131952560;
    /**
     * M2 jumps 49 above L2 (2131952560 to 2131952609). M2 to V2 then stay within 17 of each other.
     */
    public static final int idPanelLowerM2       = 2131952609;
    public static final int idPanelLowerN2       = 2131952612;
    public static final int idPanelLowerO2       = 2131952616;
    public static final int idPanelLowerP2       = 2131952618;
    public static final int idPanelLowerQ2       = 2131952619;
    public static final int idPanelLowerR2       = 2131952621;
    public static final int idPanelLowerS2       = 2131952623;
    public static final int idPanelLowerT2       = 2131952624;
    public static final int idPanelLowerU2       = 2131952625;
    public static final int idPanelLowerV2       = 2131952626;
    public static final int idPanelLowerW2       = 2131952646;
    public static final int idPanelLowerX2       = 2131952647;
    /**
     * Y2 and Z2 take two more wide steps, 35 and 29 (2131952647, 2131952682, 2131952711).
     */
    public static final int idPanelLowerY2       = 2131952682;
    public static final int idPanelLowerZ2       = 2131952711;

    /**
     * The names the code uses, as the generated R strings. defaultFooterText is the same
     * text as footerDefaultText.
     */
    public static final int appName                        = R.string.app_name;
    /**
     * appName above reads the snake-case R.string.app_name. appNameFree, appNameFull and
     * appNamePro read camel-case R names. The four are separate R fields.
     */
    public static final int appNameFree                    = R.string.appNameFree;
    public static final int appNameFull                    = R.string.appNameFull;
    public static final int appNamePro                     = R.string.appNamePro;
    /**
     * The background_ fields, like a few others such as news_ and restore_, keep snake-case R
     * spellings among mostly camel-case names. Search by the R spelling when tracing one.
     */
    public static final int background_restriction_message = R.string.background_restriction_message;
    public static final int background_restriction_title   = R.string.background_restriction_title;
    public static final int background_timer_message       = R.string.background_timer_message;
    public static final int background_timer_title         = R.string.background_timer_title;
    public static final int bufferSizeDescription          = R.string.bufferSizeDescription;
    public static final int cancel                         = R.string.cancel;
    public static final int clockTypeDescription           = R.string.clockTypeDescription;
    public static final int currentValueFormat             = R.string.currentValueFormat;
    public static final int defaultEmptyMessage            = R.string.defaultEmptyMessage;
    public static final int defaultEmptyTitle              = R.string.defaultEmptyTitle;
    public static final int defaultFooterText              = R.string.footerDefaultText;
    public static final int defaultTitle                   = R.string.defaultTitle;
    public static final int dndPermissionDenied            = R.string.dndPermissionDenied;
    public static final int dndPermissionMessage           = R.string.dndPermissionMessage;
    public static final int dndPermissionTitle             = R.string.dndPermissionTitle;
    public static final int dont_show_again                = R.string.dont_show_again;
    public static final int drawerClose                    = R.string.drawerClose;
    public static final int drawerOpen                     = R.string.drawerOpen;
    public static final int event_reset_message            = R.string.event_reset_message;
    public static final int event_reset_title              = R.string.event_reset_title;
    public static final int favoritesEmptyMessage          = R.string.favoritesEmptyMessage;
    public static final int favoritesEmptyTitle            = R.string.favoritesEmptyTitle;
    public static final int favoritesTitle                 = R.string.favoritesTitle;
    public static final int footerDefaultText              = R.string.footerDefaultText;
    public static final int generatorAdNegative            = R.string.generatorAdNegative;
    public static final int generatorAdNeutral             = R.string.generatorAdNeutral;
    public static final int generatorAdPositive            = R.string.generatorAdPositive;
    public static final int generatorAdText                = R.string.generatorAdText;
    public static final int generatorAdTitle               = R.string.generatorAdTitle;
    public static final int generatorDefaultPrice          = R.string.generatorDefaultPrice;
    public static final int loadingEvents                  = R.string.loadingEvents;
    public static final int marketAdNeutral                = R.string.marketAdNeutral;
    public static final int marketAdPositive               = R.string.marketAdPositive;
    public static final int marketAdText                   = R.string.marketAdText;
    public static final int marketAdTitle                  = R.string.marketAdTitle;
    public static final int minutes                        = R.string.minutes;
    public static final int mixesEmptyMessage              = R.string.mixesEmptyMessage;
    public static final int mixesEmptyTitle                = R.string.mixesEmptyTitle;
    public static final int mixesTitle                     = R.string.mixesTitle;
    public static final int mixLimitMessage                = R.string.mixLimitMessage;
    public static final int mixLimitTitle                  = R.string.mixLimitTitle;
    public static final int news_action_store              = R.string.news_action_store;
    public static final int news_action_url                = R.string.news_action_url;
    public static final int news_title                     = R.string.news_title;
    public static final int noEvents                       = R.string.noEvents;
    public static final int noEventsDetailed               = R.string.noEventsDetailed;
    public static final int no_postcard                    = R.string.no_postcard;
    public static final int notReadyMessage                = R.string.notReadyMessage;
    public static final int notReadyTitle                  = R.string.notReadyTitle;
    public static final int ok                             = R.string.ok;
    public static final int open_settings                  = R.string.open_settings;
    public static final int playlistLimitMessage           = R.string.playlistLimitMessage;
    public static final int playlistLimitTitle             = R.string.playlistLimitTitle;
    public static final int postAction                     = R.string.postAction;
    public static final int postSubaction                  = R.string.postSubaction;
    public static final int recordingLimitMessage          = R.string.recordingLimitMessage;
    public static final int recordingLimitTitle            = R.string.recordingLimitTitle;
    public static final int reminder_confirm               = R.string.reminder_confirm;
    public static final int reportProblemProgress          = R.string.reportProblemProgress;
    public static final int restore_complete_message       = R.string.restore_complete_message;
    public static final int restore_complete_title         = R.string.restore_complete_title;
    public static final int restore_timeout_message        = R.string.restore_timeout_message;
    public static final int restore_timeout_title          = R.string.restore_timeout_title;
    public static final int restoring_purchases            = R.string.restoring_purchases;
    public static final int snoozeOff                      = R.string.snoozeOff;
    public static final int snoozeTimeDescription          = R.string.snoozeTimeDescription;
    public static final int specialGroupEmptyMessage       = R.string.specialGroupEmptyMessage;
    public static final int specialGroupEmptyTitle         = R.string.specialGroupEmptyTitle;
    public static final int specialGroupTitle              = R.string.specialGroupTitle;
    public static final int statsDateTitle                 = R.string.statsDateTitle;
    public static final int statsDurationFormat            = R.string.statsDurationFormat;
    public static final int statsResetConfirm              = R.string.statsResetConfirm;
    public static final int statsResetFailed               = R.string.statsResetFailed;
    public static final int statsResetMessage              = R.string.statsResetMessage;
    public static final int statsResetSuccess              = R.string.statsResetSuccess;
    public static final int statsResetTitle                = R.string.statsResetTitle;
    public static final int tabTopSounds                   = R.string.tabTopSounds;
    public static final int tabWeek                        = R.string.tabWeek;
    public static final int tabYear                        = R.string.tabYear;
    public static final int threadedPlaybackDescription    = R.string.threadedPlaybackDescription;
    public static final int topSoundsPeriod                = R.string.topSoundsPeriod;
    public static final int upload_mix_message             = R.string.upload_mix_message;
    public static final int upload_sound_message           = R.string.upload_sound_message;
    public static final int upload_sound_mix_message       = R.string.upload_sound_mix_message;
    public static final int upload_title                   = R.string.upload_title;
    /**
     * From addTimerText onward, several short runs in name order follow one another. A field's
     * position says little, so find it by search.
     */
    public static final int addTimerText                   = R.string.addTimerText;
    public static final int alarmPermissionMessage         = R.string.alarmPermissionMessage;
    public static final int alarmPermissionTitle           = R.string.alarmPermissionTitle;
    public static final int continueAnyway                 = R.string.continueAnyway;
    public static final int delete                         = R.string.delete;
    public static final int edit                           = R.string.edit;
    public static final int exactAlarmWarning              = R.string.exactAlarmWarning;
    public static final int grantPermission                = R.string.grantPermission;
    public static final int ignore                         = R.string.ignore;
    public static final int timerOptions                   = R.string.timerOptions;
    public static final int emptyList                      = R.string.emptyList;
    public static final int emptyMixes                     = R.string.emptyMixes;
    public static final int emptyPlaylists                 = R.string.emptyPlaylists;
    public static final int importsTitle                   = R.string.importsTitle;
    public static final int loading                        = R.string.loading;
    public static final int marketInstallButton            = R.string.marketInstallButton;
    public static final int marketOpenButton               = R.string.marketOpenButton;
    public static final int marketOutdatedButton           = R.string.marketOutdatedButton;
    public static final int marketOutdatedTitle            = R.string.marketOutdatedTitle;
    public static final int noImportsTitle                 = R.string.noImportsTitle;
    public static final int playPlural                     = R.string.playPlural;
    public static final int playSingular                   = R.string.playSingular;
    public static final int playlistTabTitle               = R.string.playlistTabTitle;
    public static final int playlistTitle                  = R.string.playlistTitle;
    public static final int searchNoMixesFormat            = R.string.searchNoMixesFormat;
    public static final int searchNoResults                = R.string.searchNoResults;
    public static final int searchNoSoundsFormat           = R.string.searchNoSoundsFormat;
    public static final int soundsTitle                    = R.string.soundsTitle;
    public static final int statsFormat                    = R.string.statsFormat;
    /**
     * These five fields read R.id, not R.string, even though they sit among strings. toolbar here
     * copies the same R.id.toolbar as BlockIds.toolbar, so both classes give one value for that
     * name.
     */
    public static final int mix_pad_view                   = R.id.mix_pad_view;
    public static final int mix_pad_title                  = R.id.mix_pad_title;
    public static final int toolbar                        = R.id.toolbar;
    public static final int edit_mix                       = R.id.edit_mix;
    public static final int missing_sounds                 = R.id.missing_sounds;
    public static final int mixTitleCreate                 = R.string.mixTitleCreate;
    public static final int mixTitleEdit                   = R.string.mixTitleEdit;
    public static final int sceneOptionsTitle              = R.string.sceneOptionsTitle;
    public static final int removeScene                    = R.string.removeScene;
    public static final int playDuration                   = R.string.playDuration;
    /**
     * The idPanel fields from here read R.string names that carry the idPanel prefix. They are not
     * among the lettered literals above, and their values come from R.
     */
    public static final int idPanelErrorTitle              = R.string.idPanelErrorTitle;
    public static final int idPanelErrorMessage            = R.string.idPanelErrorMessage;
    public static final int idPanelPlaylistTitle           = R.string.idPanelPlaylistTitle;
    public static final int idPanelEditPlaylist            = R.string.idPanelEditPlaylist;
    public static final int idPanelSounds                  = R.string.idPanelSounds;
    public static final int idPanelMixes                   = R.string.idPanelMixes;
    public static final int idPanelNoSelectionTitle        = R.string.idPanelNoSelectionTitle;
    public static final int idPanelNoSelectionMessage      = R.string.idPanelNoSelectionMessage;
    /**
     * idPanelOk copies R.string.ok, the same field as ok above, so the two names hold equal
     * values. It is the only idPanel field whose R name lacks the idPanel prefix.
     */
    public static final int idPanelOk                      = R.string.ok;

    /**
     * Sound details and the sleep screen.
     */
    public static final int detailsTitle                   = R.string.detailsTitle;
    /**
     * Each field in this block reads an R.string name spelled exactly like its Java name, so a
     * search for either spelling finds both.
     */
    public static final int idPanelAmazon                  = R.string.idPanelAmazon;
    public static final int idPanelCopyFailed              = R.string.idPanelCopyFailed;
    public static final int idPanelCopyMix                 = R.string.idPanelCopyMix;
    public static final int idPanelCopyPlaylist            = R.string.idPanelCopyPlaylist;
    public static final int idPanelCopySuccess             = R.string.idPanelCopySuccess;
    public static final int idPanelDelete                  = R.string.idPanelDelete;
    public static final int idPanelEdit                    = R.string.idPanelEdit;
    public static final int idPanelEditMix                 = R.string.idPanelEditMix;
    public static final int idPanelEditRecording           = R.string.idPanelEditRecording;
    public static final int idPanelFindMissing             = R.string.idPanelFindMissing;
    public static final int idPanelGooglePlay              = R.string.idPanelGooglePlay;
    public static final int idPanelImportMissing           = R.string.idPanelImportMissing;
    public static final int idPanelLocationFormat          = R.string.idPanelLocationFormat;
    public static final int idPanelMaxMixes                = R.string.idPanelMaxMixes;
    public static final int idPanelMaxPlaylistItems        = R.string.idPanelMaxPlaylistItems;
    public static final int idPanelNotFound                = R.string.idPanelNotFound;
    public static final int idPanelSpotify                 = R.string.idPanelSpotify;
    public static final int idPanelYoutube                 = R.string.idPanelYoutube;
    public static final int markerTitle                    = R.string.markerTitle;
    public static final int no_connection                  = R.string.no_connection;

    }
