/*
 * Supplies int constants that other classes read by name instead of writing numbers or R lookups
 * inline. The first part holds fixed literals under lettered names in eight groups: upper and
 * Lower, each with no suffix and with the suffixes 0, 1 and 2. The rest copies values from the
 * generated R.id class, and a few of those values appear under two names. No method runs and no
 * state changes, since every field is public static final and is read without an instance. Read in
 * the order Lower, upper, Lower0, upper0, Lower1, upper1, Lower2, upper2, the literals form one
 * strictly rising run from 2131296258 to 2131297182, so no two of them are equal.
 */
package app.res;

import com.zenvira.whitenoise.pro.R;

/**
 * The annotation sits on the class, so its scope covers every field below. The class is abstract
 * and declares no instance members, so callers use it only through its static fields.
 */
@SuppressWarnings("ALL")
public abstract class BlockIds
    {
    /**
     * Upper group, A to Z: 26 fields rising from 2131296295 to 2131296348. These literals are
     * compile-time constants, so javac copies each value into every class that reads it. Editing a
     * number here therefore changes nothing in callers until they are recompiled too. The group
     * begins one above idBlockLowerZ (2131296294) and ends one below idBlockLowerA0 (2131296349).
     */
    public static final int idBlockA            = 2131296295;
    public static final int idBlockB            = 2131296296;
    public static final int idBlockC            = 2131296297;
    /**
     * D breaks the run of A, B and C (2131296295 to 2131296297) with a jump of 7 to 2131296304. A
     * value cannot be worked out from its letter and must be copied exactly.
     */
    public static final int idBlockD            = 2131296304;
    public static final int idBlockE            = 2131296305;
    public static final int idBlockF            = 2131296309;
    public static final int idBlockG            = 2131296310;
    /**
     * G through K hold five back-to-back values, 2131296310 to 2131296314. L then skips
     * 2131296315.
     */
    public static final int idBlockH            = 2131296311;
    public static final int idBlockI            = 2131296312;
    public static final int idBlockJ            = 2131296313;
    public static final int idBlockK            = 2131296314;
    public static final int idBlockL            = 2131296316;
    public static final int idBlockM            = 2131296317;
    public static final int idBlockN            = 2131296318;
    public static final int idBlockO            = 2131296319;
    public static final int idBlockP            = 2131296320;
    public static final int idBlockQ            = 2131296321;
    public static final int idBlockR            = 2131296322;
    /**
     * S and T jump by 6 and then 14 (2131296322, 2131296328, 2131296342). From T to Z the values
     * rise one at a time up to 2131296348.
     */
    public static final int idBlockS            = 2131296328;
    public static final int idBlockT            = 2131296342;
    public static final int idBlockU            = 2131296343;
    public static final int idBlockV            = 2131296344;
    public static final int idBlockW            = 2131296345;
    public static final int idBlockX            = 2131296346;
    public static final int idBlockY            = 2131296347;
    public static final int idBlockZ            = 2131296348;

    /**
     * Upper group with suffix 0, A0 to Z0, rising from 2131296444 to 2131296574. A0 is one above
     * idBlockLowerZ0 (2131296443), so the Lower0 and upper0 groups sit back to back with no unused
     * value between them.
     */
    public static final int idBlockA0           = 2131296444;
    public static final int idBlockB0           = 2131296445;
    public static final int idBlockC0           = 2131296446;
    public static final int idBlockD0           = 2131296447;
    public static final int idBlockE0           = 2131296450;
    public static final int idBlockF0           = 2131296453;
    public static final int idBlockG0           = 2131296454;
    public static final int idBlockH0           = 2131296455;
    public static final int idBlockI0           = 2131296456;
    public static final int idBlockJ0           = 2131296458;
    public static final int idBlockK0           = 2131296461;
    /**
     * Gaps widen in this group: K0 to L0 is 34 (2131296461 to 2131296495) and M0 to N0 is 14.
     * Neighbouring letters say nothing about how close their values are.
     */
    public static final int idBlockL0           = 2131296495;
    public static final int idBlockM0           = 2131296496;
    public static final int idBlockN0           = 2131296510;
    public static final int idBlockO0           = 2131296526;
    public static final int idBlockP0           = 2131296541;
    public static final int idBlockQ0           = 2131296545;
    public static final int idBlockR0           = 2131296550;
    public static final int idBlockS0           = 2131296552;
    public static final int idBlockT0           = 2131296555;
    public static final int idBlockU0           = 2131296556;
    public static final int idBlockV0           = 2131296557;
    public static final int idBlockW0           = 2131296563;
    public static final int idBlockX0           = 2131296569;
    public static final int idBlockY0           = 2131296570;
    public static final int idBlockZ0           = 2131296574;

    /**
     * Upper group with suffix 1, A1 to Z1, from 2131296731 to 2131296889. A1 sits one above
     * idBlockLowerZ1 (2131296730) and Z1 one below idBlockLowerA2 (2131296890). The rising order
     * across groups is a pattern of the values, not something the shown code checks. A new literal
     * must be compared with its neighbours by hand to keep every value distinct.
     */
    public static final int idBlockA1           = 2131296731;
    public static final int idBlockB1           = 2131296732;
    public static final int idBlockC1           = 2131296733;
    public static final int idBlockD1           = 2131296734;
    public static final int idBlockE1           = 2131296735;
    /**
     * F1 to N1 are nine consecutive values, 2131296764 to 2131296772. They follow a gap of 29 from
     * E1 (2131296735).
     */
    public static final int idBlockF1           = 2131296764;
    public static final int idBlockG1           = 2131296765;
    public static final int idBlockH1           = 2131296766;
    public static final int idBlockI1           = 2131296767;
    public static final int idBlockJ1           = 2131296768;
    public static final int idBlockK1           = 2131296769;
    public static final int idBlockL1           = 2131296770;
    public static final int idBlockM1           = 2131296771;
    public static final int idBlockN1           = 2131296772;
    public static final int idBlockO1           = 2131296775;
    public static final int idBlockP1           = 2131296781;
    /**
     * Q1 is 97 above P1 (2131296781 to 2131296878), the widest step inside this group.
     */
    public static final int idBlockQ1           = 2131296878;
    public static final int idBlockR1           = 2131296879;
    public static final int idBlockS1           = 2131296880;
    public static final int idBlockT1           = 2131296881;
    public static final int idBlockU1           = 2131296882;
    public static final int idBlockV1           = 2131296883;
    public static final int idBlockW1           = 2131296885;
    public static final int idBlockX1           = 2131296887;
    public static final int idBlockY1           = 2131296888;
    public static final int idBlockZ1           = 2131296889;

    /**
     * This upper group with suffix 2 stops short of a full alphabet. It has twelve names, A2 to
     * L2, here, plus M2, N2 and O2 below, 15 in all. A2 (2131297090) starts 4 above idBlockLowerZ2
     * (2131297086).
     */
    public static final int idBlockA2           = 2131297090;
    public static final int idBlockB2           = 2131297091;
    public static final int idBlockC2           = 2131297095;
    public static final int idBlockD2           = 2131297128;
    public static final int idBlockE2           = 2131297131;
    public static final int idBlockF2           = 2131297135;
    public static final int idBlockG2           = 2131297136;
    public static final int idBlockH2           = 2131297137;
    public static final int idBlockI2           = 2131297138;
    public static final int idBlockJ2           = 2131297142;
    public static final int idBlockK2           = 2131297143;
    public static final int idBlockL2           = 2131297147;

    /**
     * M2 and N2 are set apart by blank lines but continue the same rise. M2 is 22 above L2
     * (2131297147), and N2 is another 9 above M2.
     */
    public static final int idBlockM2           = 2131297169;
    public static final int idBlockN2           = 2131297178;

    /**
     * O2, at 2131297182, is the largest literal in the class and the last value of the rising run.
     */
    public static final int idBlockO2           = 2131297182;

    /**
     * Lower group, A to Z, holding the smallest literals, 2131296258 to 2131296294. These come
     * first in value, below every field of the upper groups, and idBlockLowerZ is exactly one
     * below idBlockA.
     */
    public static final int idBlockLowerA       = 2131296258;
    public static final int idBlockLowerB       = 2131296260;
    public static final int idBlockLowerC       = 2131296261;
    /**
     * After C (2131296261) the run skips three values to D (2131296265) and three more to E
     * (2131296269). E to L then rise one at a time to 2131296276.
     */
    public static final int idBlockLowerD       = 2131296265;
    public static final int idBlockLowerE       = 2131296269;
    public static final int idBlockLowerF       = 2131296270;
    public static final int idBlockLowerG       = 2131296271;
    public static final int idBlockLowerH       = 2131296272;
    public static final int idBlockLowerI       = 2131296273;
    public static final int idBlockLowerJ       = 2131296274;
    public static final int idBlockLowerK       = 2131296275;
    public static final int idBlockLowerL       = 2131296276;
    /**
     * M to U are nine consecutive values, 2131296279 to 2131296287. V to Z are five more,
     * 2131296290 to 2131296294.
     */
    public static final int idBlockLowerM       = 2131296279;
    public static final int idBlockLowerN       = 2131296280;
    public static final int idBlockLowerO       = 2131296281;
    public static final int idBlockLowerP       = 2131296282;
    public static final int idBlockLowerQ       = 2131296283;
    public static final int idBlockLowerR       = 2131296284;
    public static final int idBlockLowerS       = 2131296285;
    public static final int idBlockLowerT       = 2131296286;
    public static final int idBlockLowerU       = 2131296287;
    public static final int idBlockLowerV       = 2131296290;
    public static final int idBlockLowerW       = 2131296291;
    public static final int idBlockLowerX       = 2131296292;
    public static final int idBlockLowerY       = 2131296293;
    public static final int idBlockLowerZ	    = 2131296294;

    /**
     * Lower group with suffix 0, A0 to Z0, from 2131296349 to 2131296443. A0 is one above idBlockZ
     * (2131296348) and Z0 one below idBlockA0 (2131296444). This group fills the span between the
     * upper and upper0 groups exactly at both ends.
     */
    public static final int idBlockLowerA0       = 2131296349;
    public static final int idBlockLowerB0       = 2131296350;
    public static final int idBlockLowerC0       = 2131296351;
    public static final int idBlockLowerD0       = 2131296352;
    public static final int idBlockLowerE0       = 2131296353;
    public static final int idBlockLowerF0       = 2131296354;
    public static final int idBlockLowerG0       = 2131296355;
    public static final int idBlockLowerH0       = 2131296358;
    public static final int idBlockLowerI0       = 2131296360;
    public static final int idBlockLowerJ0       = 2131296361;
    public static final int idBlockLowerK0       = 2131296362;
    public static final int idBlockLowerL0       = 2131296363;
    public static final int idBlockLowerM0       = 2131296364;
    public static final int idBlockLowerN0       = 2131296365;
    public static final int idBlockLowerO0       = 2131296366;
    public static final int idBlockLowerP0       = 2131296368;
    /**
     * Q0 jumps 40 above P0 (2131296368 to 2131296408), and S0 is another 25 above R0. S0 to X0 are
     * then six values in a row, 2131296434 to 2131296439.
     */
    public static final int idBlockLowerQ0       = 2131296408;
    public static final int idBlockLowerR0       = 2131296409;
    public static final int idBlockLowerS0       = 2131296434;
    public static final int idBlockLowerT0       = 2131296435;
    public static final int idBlockLowerU0       = 2131296436;
    public static final int idBlockLowerV0       = 2131296437;
    public static final int idBlockLowerW0       = 2131296438;
    public static final int idBlockLowerX0       = 2131296439;
    public static final int idBlockLowerY0       = 2131296442;
    public static final int idBlockLowerZ0	     = 2131296443;

    /**
     * Lower group with suffix 1, A1 to Z1, 2131296580 to 2131296730. A1 is 6 above idBlockZ0
     * (2131296574), which leaves five unused values between the two groups. Steps inside the group
     * range from 1 up to 18: P1 to Q1 (2131296678 to 2131296695) is 17, and Q1 to R1 is 18.
     */
    public static final int idBlockLowerA1       = 2131296580;
    public static final int idBlockLowerB1       = 2131296590;
    public static final int idBlockLowerC1       = 2131296595;
    public static final int idBlockLowerD1       = 2131296606;
    public static final int idBlockLowerE1       = 2131296611;
    public static final int idBlockLowerF1       = 2131296612;
    public static final int idBlockLowerG1       = 2131296619;
    public static final int idBlockLowerH1       = 2131296620;
    public static final int idBlockLowerI1       = 2131296627;
    public static final int idBlockLowerJ1       = 2131296642;
    public static final int idBlockLowerK1       = 2131296643;
    public static final int idBlockLowerL1       = 2131296657;
    public static final int idBlockLowerM1       = 2131296660;
    public static final int idBlockLowerN1       = 2131296666;
    public static final int idBlockLowerO1       = 2131296671;
    public static final int idBlockLowerP1       = 2131296678;
    public static final int idBlockLowerQ1       = 2131296695;
    public static final int idBlockLowerR1       = 2131296713;
    public static final int idBlockLowerS1       = 2131296715;
    /**
     * T1 to X1 are five consecutive values, 2131296722 to 2131296726.
     */
    public static final int idBlockLowerT1       = 2131296722;
    public static final int idBlockLowerU1       = 2131296723;
    public static final int idBlockLowerV1       = 2131296724;
    public static final int idBlockLowerW1       = 2131296725;
    public static final int idBlockLowerX1       = 2131296726;
    public static final int idBlockLowerY1       = 2131296729;
    public static final int idBlockLowerZ1	     = 2131296730;

    /**
     * Lower group with suffix 2, A2 to Z2, 2131296890 to 2131297086. Unlike the upper2 group, it
     * has a full 26 names. A2 is one above idBlockZ1 (2131296889).
     */
    public static final int idBlockLowerA2       = 2131296890;
    public static final int idBlockLowerB2       = 2131296898;
    public static final int idBlockLowerC2       = 2131296899;
    public static final int idBlockLowerD2       = 2131296903;
    /**
     * E2 sits 29 above D2 (2131296903 to 2131296932), the widest step in this group.
     */
    public static final int idBlockLowerE2       = 2131296932;
    public static final int idBlockLowerF2       = 2131296949;
    public static final int idBlockLowerG2       = 2131296951;
    public static final int idBlockLowerH2       = 2131296952;
    public static final int idBlockLowerI2       = 2131296959;
    public static final int idBlockLowerJ2       = 2131296966;
    public static final int idBlockLowerK2       = 2131296979;
    public static final int idBlockLowerL2       = 2131296982;
    public static final int idBlockLowerM2       = 2131297004;
    public static final int idBlockLowerN2       = 2131297025;
    public static final int idBlockLowerO2       = 2131297027;
    public static final int idBlockLowerP2       = 2131297028;
    public static final int idBlockLowerQ2       = 2131297036;
    public static final int idBlockLowerR2       = 2131297040;
    public static final int idBlockLowerS2       = 2131297042;
    public static final int idBlockLowerT2       = 2131297043;
    public static final int idBlockLowerU2       = 2131297045;
    public static final int idBlockLowerV2       = 2131297053;
    public static final int idBlockLowerW2       = 2131297057;
    /**
     * X2 is 22 above W2. The group closes with Y2 and Z2 one apart, 2131297085 and 2131297086.
     */
    public static final int idBlockLowerX2       = 2131297079;
    public static final int idBlockLowerY2       = 2131297085;
    public static final int idBlockLowerZ2	     = 2131297086;

    /**
     * The names the code uses, as the generated R ids. drawerLayout, homeDestination and
     * navHost name the same views as drawer_layout, home_destination and nav_host_fragment.
     */
    public static final int aboutDestination          = R.id.aboutDestination;
    /**
     * From here each field copies an R.id value instead of holding a literal, so it follows
     * whatever the generated R class holds. Nothing here ties these fields to the lettered
     * literals above, and the two kinds must not be mixed up when editing. These fields run
     * roughly in name order up to volumeBar.
     */
    public static final int adBanner                  = R.id.adBanner;
    public static final int adContainer               = R.id.adContainer;
    public static final int addTimer                  = R.id.addTimer;
    public static final int bannerContainer           = R.id.bannerContainer;
    public static final int bannerText                = R.id.bannerText;
    public static final int cancelButton              = R.id.cancelButton;
    public static final int downloadButton            = R.id.downloadButton;
    /**
     * drawer_layout and drawerLayout both read R.id.drawer_layout, so comparing an id against
     * either name gives the same result. Keep any edit to one in step with the other.
     */
    public static final int drawer_layout             = R.id.drawer_layout;
    public static final int drawerLayout              = R.id.drawer_layout;
    public static final int emptyText                 = R.id.emptyText;
    public static final int eventArrow                = R.id.eventArrow;
    public static final int eventContainer            = R.id.eventContainer;
    public static final int eventDestination          = R.id.eventDestination;
    public static final int eventList                 = R.id.eventList;
    public static final int eventTitle                = R.id.eventTitle;
    public static final int favoriteButton            = R.id.favoriteButton;
    public static final int footerPanel               = R.id.footerPanel;
    public static final int footerText                = R.id.footerText;
    public static final int fragmentAdBanner          = R.id.fragmentAdBanner;
    public static final int generatorButton           = R.id.generatorButton;
    public static final int helpDestination           = R.id.helpDestination;
    /**
     * home_destination and homeDestination form the same kind of pair over one R field, as do
     * nav_host_fragment and navHost below. In that pair only the navHost spelling drops part of
     * the R name.
     */
    public static final int home_destination          = R.id.home_destination;
    public static final int homeDestination           = R.id.home_destination;
    public static final int importButton              = R.id.importButton;
    public static final int indicatorContainer        = R.id.indicatorContainer;
    public static final int infoButton                = R.id.infoButton;
    public static final int mainMenuDestination       = R.id.mainMenuDestination;
    public static final int markerIcon                = R.id.markerIcon;
    public static final int markerLabel               = R.id.markerLabel;
    public static final int menuMissingSounds         = R.id.menuMissingSounds;
    public static final int menuOpen                  = R.id.menuOpen;
    public static final int menuQuit                  = R.id.menuQuit;
    public static final int menuRate                  = R.id.menuRate;
    public static final int menuShare                 = R.id.menuShare;
    public static final int mixButton                 = R.id.mixButton;
    public static final int mixEditorDestination      = R.id.mixEditorDestination;
    public static final int nav_host_fragment         = R.id.nav_host_fragment;
    public static final int navHost                   = R.id.nav_host_fragment;
    public static final int navigationList            = R.id.navigationList;
    public static final int navigationView            = R.id.navigationView;
    public static final int newMixDestination         = R.id.newMixDestination;
    public static final int nextButton                = R.id.nextButton;
    public static final int playlistDestination       = R.id.playlistDestination;
    public static final int playlistEditorDestination = R.id.playlistEditorDestination;
    public static final int playPauseButton           = R.id.playPauseButton;
    public static final int prevButton                = R.id.prevButton;
    public static final int recorderButton            = R.id.recorderButton;
    public static final int rowContainer              = R.id.rowContainer;
    public static final int rowIcon                   = R.id.rowIcon;
    public static final int rowSubtitle               = R.id.rowSubtitle;
    public static final int rowTitle                  = R.id.rowTitle;
    public static final int sceneImage                = R.id.sceneImage;
    public static final int sceneNameText             = R.id.sceneNameText;
    public static final int scenePager                = R.id.scenePager;
    public static final int settingsButton            = R.id.settingsButton;
    public static final int settingsDestination       = R.id.settingsDestination;
    public static final int shareStats                = R.id.shareStats;
    public static final int sleepLogEmptyText         = R.id.sleepLogEmptyText;
    public static final int sleepLogList              = R.id.sleepLogList;
    public static final int sleepLogMenuAction        = R.id.sleepLogMenuAction;
    public static final int soundListDestination      = R.id.soundListDestination;
    public static final int statsCard                 = R.id.statsCard;
    public static final int statsChart                = R.id.statsChart;
    public static final int statsColor                = R.id.statsColor;
    public static final int statsDuration             = R.id.statsDuration;
    public static final int statsName                 = R.id.statsName;
    public static final int statsNextButton           = R.id.statsNextButton;
    public static final int statsPrevButton           = R.id.statsPrevButton;
    public static final int statsShare                = R.id.statsShare;
    public static final int statsTitle                = R.id.statsTitle;
    public static final int statusBarSpacer           = R.id.statusBarSpacer;
    public static final int timerDivider              = R.id.timerDivider;
    public static final int timerMenuButton           = R.id.timerMenuButton;
    public static final int timerName                 = R.id.timerName;
    public static final int timerSwitch               = R.id.timerSwitch;
    public static final int timerTime                 = R.id.timerTime;
    public static final int timerWarning              = R.id.timerWarning;
    public static final int toolbar                   = R.id.toolbar;
    /**
     * Each of the five toolbar slots has a Group, Icon and Label id. Only slots 2 and 3 also have
     * a Badge id, so no badge name exists for slots 1, 4 and 5.
     */
    public static final int toolbarSlot1Group         = R.id.toolbarSlot1Group;
    public static final int toolbarSlot1Icon          = R.id.toolbarSlot1Icon;
    public static final int toolbarSlot1Label         = R.id.toolbarSlot1Label;
    public static final int toolbarSlot2Badge         = R.id.toolbarSlot2Badge;
    public static final int toolbarSlot2Group         = R.id.toolbarSlot2Group;
    public static final int toolbarSlot2Icon          = R.id.toolbarSlot2Icon;
    public static final int toolbarSlot2Label         = R.id.toolbarSlot2Label;
    public static final int toolbarSlot3Badge         = R.id.toolbarSlot3Badge;
    public static final int toolbarSlot3Group         = R.id.toolbarSlot3Group;
    public static final int toolbarSlot3Icon          = R.id.toolbarSlot3Icon;
    public static final int toolbarSlot3Label         = R.id.toolbarSlot3Label;
    public static final int toolbarSlot4Group         = R.id.toolbarSlot4Group;
    public static final int toolbarSlot4Icon          = R.id.toolbarSlot4Icon;
    public static final int toolbarSlot4Label         = R.id.toolbarSlot4Label;
    public static final int toolbarSlot5Group         = R.id.toolbarSlot5Group;
    public static final int toolbarSlot5Icon          = R.id.toolbarSlot5Icon;
    public static final int toolbarSlot5Label         = R.id.toolbarSlot5Label;
    public static final int totalTimeContainer        = R.id.totalTimeContainer;
    public static final int totalTimeText             = R.id.totalTimeText;
    public static final int upgradeButton             = R.id.upgradeButton;
    public static final int upgradeDestination        = R.id.upgradeDestination;
    public static final int volumeBar                 = R.id.volumeBar;
    /**
     * A second run in name order starts here and ends at title. The fields after title follow no
     * order, so find a name by search rather than by position.
     */
    public static final int actionImportAll           = R.id.actionImportAll;
    public static final int addItem                   = R.id.addItem;
    public static final int catalogBottomNavigation   = R.id.catalogBottomNavigation;
    public static final int catalogFragmentContainer  = R.id.catalogFragmentContainer;
    public static final int catalogViewPager          = R.id.catalogViewPager;
    public static final int detailsButton             = R.id.detailsButton;
    public static final int dragHandle                = R.id.dragHandle;
    public static final int duration                  = R.id.duration;
    public static final int emptyPrimaryButton        = R.id.emptyPrimaryButton;
    public static final int emptySecondaryButton      = R.id.emptySecondaryButton;
    public static final int emptyTitle                = R.id.emptyTitle;
    public static final int favoriteCheck             = R.id.favoriteCheck;
    public static final int itemCheck                 = R.id.itemCheck;
    public static final int itemDate                  = R.id.itemDate;
    public static final int itemIcon                  = R.id.itemIcon;
    public static final int itemName                  = R.id.itemName;
    public static final int loadingProgress           = R.id.loadingProgress;
    public static final int menuImports               = R.id.menuImports;
    public static final int menuMixes                 = R.id.menuMixes;
    public static final int menuPlaylist              = R.id.menuPlaylist;
    public static final int menuSounds                = R.id.menuSounds;
    public static final int playIndicator             = R.id.playIndicator;
    public static final int searchItem                = R.id.searchItem;
    public static final int sectionTitle              = R.id.sectionTitle;
    public static final int subtitle                  = R.id.subtitle;
    public static final int thumbnail                 = R.id.thumbnail;
    public static final int title                     = R.id.title;
    /**
     * Each seek bar name here, volumeSeekBar, pitchSeekBar, radiusSeekBar and speedSeekBar, reads
     * its own R field. volumeSeekBar reads a different R field from volumeBar above.
     */
    public static final int soundCount                = R.id.soundCount;
    public static final int menuSave                  = R.id.menuSave;
    public static final int soundLabel                = R.id.soundLabel;
    public static final int volumeSeekBar             = R.id.volumeSeekBar;
    public static final int pitchSeekBar              = R.id.pitchSeekBar;
    public static final int radiusSeekBar             = R.id.radiusSeekBar;
    public static final int speedSeekBar              = R.id.speedSeekBar;
    public static final int modeSwitch                = R.id.modeSwitch;
    public static final int resetButton               = R.id.resetButton;
    public static final int closeButton               = R.id.closeButton;
    public static final int shuffle                   = R.id.shuffle;
    public static final int showPlaylist              = R.id.showPlaylist;
    /**
     * idBlockSave shares the idBlock prefix with the lettered literals but reads R.id.idBlockSave.
     * It therefore follows the generated R class like the fields around it.
     */
    public static final int idBlockSave               = R.id.idBlockSave;
    public static final int playState                 = R.id.playState;
    public static final int caption                   = R.id.caption;
    public static final int description               = R.id.description;
    public static final int check                     = R.id.check;
    public static final int actionButton              = R.id.actionButton;

    /**
     * Sound details (details.SoundDetailsDialog, SoundDetailsActivity) and the sleep screen
     * (SleepActivity, sleep.SleepFragment). idBlockStoreList is the list of store buttons.
     */
    public static final int ad_container              = R.id.ad_container;
    /**
     * In this block each Java name matches its R name exactly; the one mismatch is
     * idBlockStoreList.
     */
    public static final int alarmControls             = R.id.alarmControls;
    public static final int clock_container           = R.id.clock_container;
    public static final int clock_root                = R.id.clock_root;
    public static final int clock_text                = R.id.clock_text;
    public static final int clock_text_parent         = R.id.clock_text_parent;
    public static final int date_text                 = R.id.date_text;
    public static final int detailsContainer          = R.id.detailsContainer;
    public static final int dim_overlay               = R.id.dim_overlay;
    public static final int dismissButton             = R.id.dismissButton;
    /**
     * event_container, event_icon and event_text read snake-case R names that differ from
     * eventContainer and its neighbours above. ad_container likewise differs from adContainer.
     * These are separate R fields, not aliases like drawerLayout.
     */
    public static final int event_container           = R.id.event_container;
    public static final int event_icon                = R.id.event_icon;
    public static final int event_text                = R.id.event_text;
    public static final int fragmentContainer         = R.id.fragmentContainer;
    /**
     * The idBlock fields from here on read R.id names that carry the idBlock prefix. A name such
     * as idBlockName is not one of the lettered constants at the top of the class, and its value
     * comes from R.
     */
    public static final int idBlockClassicButton      = R.id.idBlockClassicButton;
    public static final int idBlockContent            = R.id.idBlockContent;
    public static final int idBlockCopyButton         = R.id.idBlockCopyButton;
    public static final int idBlockDeleteButton       = R.id.idBlockDeleteButton;
    public static final int idBlockDeleteContainer    = R.id.idBlockDeleteContainer;
    public static final int idBlockDescription        = R.id.idBlockDescription;
    public static final int idBlockDownloadButton     = R.id.idBlockDownloadButton;
    public static final int idBlockEditButton         = R.id.idBlockEditButton;
    public static final int idBlockLoading            = R.id.idBlockLoading;
    public static final int idBlockLocationText       = R.id.idBlockLocationText;
    public static final int idBlockMapContainer       = R.id.idBlockMapContainer;
    public static final int idBlockMapView            = R.id.idBlockMapView;
    public static final int idBlockMarketButton       = R.id.idBlockMarketButton;
    public static final int idBlockMissingButton      = R.id.idBlockMissingButton;
    public static final int idBlockName               = R.id.idBlockName;
    public static final int idBlockShareButtons       = R.id.idBlockShareButtons;
    public static final int idBlockStats              = R.id.idBlockStats;
    public static final int idBlockStoreButtons       = R.id.idBlockStoreButtons;
    public static final int idBlockStoreList          = R.id.idBlockStoreButtons;
    public static final int idBlockThumbnail          = R.id.idBlockThumbnail;
    public static final int share_button              = R.id.share_button;
    public static final int snoozeButton              = R.id.snoozeButton;

    }
