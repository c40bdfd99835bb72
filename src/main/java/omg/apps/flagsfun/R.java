package omg.apps.flagsfun;

public final class R {
    public static final class attr {
        public static final int adMobTestMode = 0x7f010008;
        public static final int adSize = 0x7f01000f;
        public static final int adSizes = 0x7f010010;
        public static final int adType = 0x7f01000c;
        public static final int adUnitId = 0x7f010011;
        public static final int animationType = 0x7f01000b;
        public static final int buttonSize = 0x7f010015;
        public static final int circleCrop = 0x7f010014;
        public static final int colorScheme = 0x7f010016;
        public static final int customAdHeight = 0x7f01000e;
        public static final int customAdLandscapeWidth = 0x7f010006;
        public static final int customAdPortraitWidth = 0x7f010005;
        public static final int customAdWidth = 0x7f01000d;
        public static final int debugMode = 0x7f010007;
        public static final int entryAnimation = 0x7f010001;
        public static final int exitAnimation = 0x7f010002;
        public static final int fillScreenWidth = 0x7f010004;
        public static final int hash = 0x7f010003;
        public static final int imageAspectRatio = 0x7f010013;
        public static final int imageAspectRatioAdjust = 0x7f010012;
        public static final int scopeUris = 0x7f010017;
        public static final int sendCellId = 0x7f01000a;
        public static final int sendNumber = 0x7f010009;
        public static final int dalvavelAdSize = 0x7f010000;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 0x7f090000;
        public static final int common_google_signin_btn_text_dark = 0x7f090011;
        public static final int common_google_signin_btn_text_dark_default = 0x7f090001;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f090002;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f090003;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f090004;
        public static final int common_google_signin_btn_text_light = 0x7f090012;
        public static final int common_google_signin_btn_text_light_default = 0x7f090005;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f090006;
        public static final int common_google_signin_btn_text_light_focused = 0x7f090007;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f090008;
        public static final int common_plus_signin_btn_text_dark = 0x7f090013;
        public static final int common_plus_signin_btn_text_dark_default = 0x7f090009;
        public static final int common_plus_signin_btn_text_dark_disabled = 0x7f09000a;
        public static final int common_plus_signin_btn_text_dark_focused = 0x7f09000b;
        public static final int common_plus_signin_btn_text_dark_pressed = 0x7f09000c;
        public static final int common_plus_signin_btn_text_light = 0x7f090014;
        public static final int common_plus_signin_btn_text_light_default = 0x7f09000d;
        public static final int common_plus_signin_btn_text_light_disabled = 0x7f09000e;
        public static final int common_plus_signin_btn_text_light_focused = 0x7f09000f;
        public static final int common_plus_signin_btn_text_light_pressed = 0x7f090010;
    }

    public static final class dimen {
        public static final int activity_default_button_height = 0x7f070000;
        public static final int activity_default_button_width = 0x7f070001;
        public static final int activity_horizontal_margin = 0x7f070002;
        public static final int activity_vertical_margin = 0x7f070003;
        public static final int button_text_size = 0x7f070004;
        public static final int font_size = 0x7f070005;
        public static final int image_play_width = 0x7f070006;
    }

    public static final class drawable {
        public static final int afghanistanflag = 0x7f020000;
        public static final int alandislands = 0x7f020001;
        public static final int albaniaflag = 0x7f020002;
        public static final int algeriaflag = 0x7f020003;
        public static final int americansamoa = 0x7f020004;
        public static final int andorraflag = 0x7f020005;
        public static final int angolaflag = 0x7f020006;
        public static final int anguillaflag = 0x7f020007;
        public static final int antarctica = 0x7f020008;
        public static final int antiguaandbarbuda = 0x7f020009;
        public static final int argentinaflag = 0x7f02000a;
        public static final int armeniaflag = 0x7f02000b;
        public static final int aruba = 0x7f02000c;
        public static final int australiaflag = 0x7f02000d;
        public static final int austriaflag = 0x7f02000e;
        public static final int azerbaijanflag = 0x7f02000f;
        public static final int bahamasflag = 0x7f020010;
        public static final int bahrainflag = 0x7f020011;
        public static final int bangladeshflag = 0x7f020012;
        public static final int barbadosflag = 0x7f020013;
        public static final int belarusflag = 0x7f020014;
        public static final int belgiumflag = 0x7f020015;
        public static final int belizeflag = 0x7f020016;
        public static final int beninflag = 0x7f020017;
        public static final int bermuda = 0x7f020018;
        public static final int bhutanflag = 0x7f020019;
        public static final int biot = 0x7f02001a;
        public static final int boliviaflag = 0x7f02001b;
        public static final int bosnianflag = 0x7f02001c;
        public static final int botswanaflag = 0x7f02001d;
        public static final int bouvetisland = 0x7f02001e;
        public static final int brazilflag = 0x7f02001f;
        public static final int britishantarcticterritory = 0x7f020020;
        public static final int britishvirginislands = 0x7f020021;
        public static final int bruneiflag = 0x7f020022;
        public static final int bulgariaflag = 0x7f020023;
        public static final int burkinafasoflag = 0x7f020024;
        public static final int burmaflag = 0x7f020025;
        public static final int burundiflag = 0x7f020026;
        public static final int button_selector = 0x7f020027;
        public static final int button_shape = 0x7f020028;
        public static final int button_shape_clicked = 0x7f020029;
        public static final int cambodiaflag = 0x7f02002a;
        public static final int cameroonflag = 0x7f02002b;
        public static final int canadaflag = 0x7f02002c;
        public static final int capeverdeflag = 0x7f02002d;
        public static final int caymanislands = 0x7f02002e;
        public static final int centralafricanrepublic = 0x7f02002f;
        public static final int chadflag = 0x7f020030;
        public static final int chileflag = 0x7f020031;
        public static final int chinaflag = 0x7f020032;
        public static final int christmasisland = 0x7f020033;
        public static final int cocosislands = 0x7f020034;
        public static final int colombiaflag = 0x7f020035;
        public static final int common_full_open_on_phone = 0x7f020036;
        public static final int common_google_signin_btn_icon_dark = 0x7f020037;
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7f020038;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f020039;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f02003a;
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7f02003b;
        public static final int common_google_signin_btn_icon_light = 0x7f02003c;
        public static final int common_google_signin_btn_icon_light_disabled = 0x7f02003d;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f02003e;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f02003f;
        public static final int common_google_signin_btn_icon_light_pressed = 0x7f020040;
        public static final int common_google_signin_btn_text_dark = 0x7f020041;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f020042;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f020043;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f020044;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f020045;
        public static final int common_google_signin_btn_text_light = 0x7f020046;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f020047;
        public static final int common_google_signin_btn_text_light_focused = 0x7f020048;
        public static final int common_google_signin_btn_text_light_normal = 0x7f020049;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f02004a;
        public static final int common_ic_googleplayservices = 0x7f02004b;
        public static final int common_plus_signin_btn_icon_dark = 0x7f02004c;
        public static final int common_plus_signin_btn_icon_dark_disabled = 0x7f02004d;
        public static final int common_plus_signin_btn_icon_dark_focused = 0x7f02004e;
        public static final int common_plus_signin_btn_icon_dark_normal = 0x7f02004f;
        public static final int common_plus_signin_btn_icon_dark_pressed = 0x7f020050;
        public static final int common_plus_signin_btn_icon_light = 0x7f020051;
        public static final int common_plus_signin_btn_icon_light_disabled = 0x7f020052;
        public static final int common_plus_signin_btn_icon_light_focused = 0x7f020053;
        public static final int common_plus_signin_btn_icon_light_normal = 0x7f020054;
        public static final int common_plus_signin_btn_icon_light_pressed = 0x7f020055;
        public static final int common_plus_signin_btn_text_dark = 0x7f020056;
        public static final int common_plus_signin_btn_text_dark_disabled = 0x7f020057;
        public static final int common_plus_signin_btn_text_dark_focused = 0x7f020058;
        public static final int common_plus_signin_btn_text_dark_normal = 0x7f020059;
        public static final int common_plus_signin_btn_text_dark_pressed = 0x7f02005a;
        public static final int common_plus_signin_btn_text_light = 0x7f02005b;
        public static final int common_plus_signin_btn_text_light_disabled = 0x7f02005c;
        public static final int common_plus_signin_btn_text_light_focused = 0x7f02005d;
        public static final int common_plus_signin_btn_text_light_normal = 0x7f02005e;
        public static final int common_plus_signin_btn_text_light_pressed = 0x7f02005f;
        public static final int comorosflag = 0x7f020060;
        public static final int congoflag = 0x7f020061;
        public static final int congokinshasa = 0x7f020062;
        public static final int cookislands = 0x7f020063;
        public static final int costaricaflag = 0x7f020064;
        public static final int croatianflag = 0x7f020065;
        public static final int cubaflag = 0x7f020066;
        public static final int cyprusflag = 0x7f020067;
        public static final int czechrepublicflag = 0x7f020068;
        public static final int denmark = 0x7f020069;
        public static final int djiboutiflag = 0x7f02006a;
        public static final int dominicana = 0x7f02006b;
        public static final int dominicanrepublicflag = 0x7f02006c;
        public static final int easttimor = 0x7f02006d;
        public static final int ecuadorflag = 0x7f02006e;
        public static final int egyptflag = 0x7f02006f;
        public static final int elsalvadorflag = 0x7f020070;
        public static final int englandflag = 0x7f020071;
        public static final int equatorialguineaflag = 0x7f020072;
        public static final int eritreaflag = 0x7f020073;
        public static final int estonia = 0x7f020074;
        public static final int ethiopiaflag = 0x7f020075;
        public static final int europeanunionflag = 0x7f020076;
        public static final int exyugoslaviaflag = 0x7f020077;
        public static final int falklandislands = 0x7f020078;
        public static final int faroeislands = 0x7f020079;
        public static final int ff_ikona = 0x7f02007a;
        public static final int fijiflag = 0x7f02007b;
        public static final int finlandflag = 0x7f02007c;
        public static final int flagi_home_bg = 0x7f02007d;
        public static final int flagi_pytania_bg = 0x7f02007e;
        public static final int flagi_question_bg = 0x7f02007f;
        public static final int franceflag = 0x7f020080;
        public static final int frenchpolynesia = 0x7f020081;
        public static final int frenchsouthernterritories = 0x7f020082;
        public static final int gabonflag = 0x7f020083;
        public static final int gambiaflag = 0x7f020084;
        public static final int georgiaflag = 0x7f020085;
        public static final int germanyflag = 0x7f020086;
        public static final int ghanaflag = 0x7f020087;
        public static final int gibraltarflag = 0x7f020088;
        public static final int greeceflag = 0x7f020089;
        public static final int greenlandflag = 0x7f02008a;
        public static final int grenada = 0x7f02008b;
        public static final int guadeloupe = 0x7f02008c;
        public static final int guamflag = 0x7f02008d;
        public static final int guatemalaflag = 0x7f02008e;
        public static final int guernsey = 0x7f02008f;
        public static final int guineabissauflag = 0x7f020090;
        public static final int guineaflag = 0x7f020091;
        public static final int guyanaflag = 0x7f020092;
        public static final int haitiflag = 0x7f020093;
        public static final int holyseeflag = 0x7f020094;
        public static final int hondurasflag = 0x7f020095;
        public static final int hongkongflag = 0x7f020096;
        public static final int hungaryflag = 0x7f020097;
        public static final int ic_launcher = 0x7f020098;
        public static final int icelandflag = 0x7f020099;
        public static final int indiaflag = 0x7f02009a;
        public static final int indonesiaflag = 0x7f02009b;
        public static final int iranflag = 0x7f02009c;
        public static final int iraqflag = 0x7f02009d;
        public static final int irelandflag = 0x7f02009e;
        public static final int isleofmanflag = 0x7f02009f;
        public static final int israelflag = 0x7f0200a0;
        public static final int italyflag = 0x7f0200a1;
        public static final int ivorycoastflag = 0x7f0200a2;
        public static final int jamaicaflag = 0x7f0200a3;
        public static final int janmayenflag = 0x7f0200a4;
        public static final int japanflag = 0x7f0200a5;
        public static final int jarvisislandflag = 0x7f0200a6;
        public static final int jerseyflag = 0x7f0200a7;
        public static final int jordanflag = 0x7f0200a8;
        public static final int kenyaflag = 0x7f0200a9;
        public static final int kiribati = 0x7f0200aa;
        public static final int koreaflag = 0x7f0200ab;
        public static final int kuwaitflag = 0x7f0200ac;
        public static final int kyrgyzstanflag = 0x7f0200ad;
        public static final int laosflag = 0x7f0200ae;
        public static final int latviaflag = 0x7f0200af;
        public static final int lebanonflag = 0x7f0200b0;
        public static final int lesothoflag = 0x7f0200b1;
        public static final int liberiaflag = 0x7f0200b2;
        public static final int libyaflag = 0x7f0200b3;
        public static final int liechtensteinflag = 0x7f0200b4;
        public static final int lithuaniaflag = 0x7f0200b5;
        public static final int luxembourgflag = 0x7f0200b6;
        public static final int macauflag = 0x7f0200b7;
        public static final int macedoniaflag = 0x7f0200b8;
        public static final int madagascarflag = 0x7f0200b9;
        public static final int malawiflag = 0x7f0200ba;
        public static final int malaysia = 0x7f0200bb;
        public static final int maldivesflag = 0x7f0200bc;
        public static final int maliflag = 0x7f0200bd;
        public static final int maltaflag = 0x7f0200be;
        public static final int marshallislandsflag = 0x7f0200bf;
        public static final int martinique = 0x7f0200c0;
        public static final int mauritaniaflag = 0x7f0200c1;
        public static final int mauritiusflag = 0x7f0200c2;
        public static final int mayotteflag = 0x7f0200c3;
        public static final int mexicoflag = 0x7f0200c4;
        public static final int micronesiaflag = 0x7f0200c5;
        public static final int moldovaflag = 0x7f0200c6;
        public static final int monacoflag = 0x7f0200c7;
        public static final int mongoliaflag = 0x7f0200c8;
        public static final int montenegro = 0x7f0200c9;
        public static final int montserratflag = 0x7f0200ca;
        public static final int moroccoflag = 0x7f0200cb;
        public static final int mozambiqueflag = 0x7f0200cc;
        public static final int myanmar = 0x7f0200cd;
        public static final int namibiaflag = 0x7f0200ce;
        public static final int nauruflag = 0x7f0200cf;
        public static final int nepalflag = 0x7f0200d0;
        public static final int netherlandsantilles = 0x7f0200d1;
        public static final int netherlandsflag = 0x7f0200d2;
        public static final int newcaledoniaflag = 0x7f0200d3;
        public static final int newzealand = 0x7f0200d4;
        public static final int nicaraguaflag = 0x7f0200d5;
        public static final int nigerflag = 0x7f0200d6;
        public static final int nigeriaflag = 0x7f0200d7;
        public static final int niueflag = 0x7f0200d8;
        public static final int norfolkisland = 0x7f0200d9;
        public static final int northernireland = 0x7f0200da;
        public static final int northernmarianaislands = 0x7f0200db;
        public static final int northkoreaflag = 0x7f0200dc;
        public static final int norwayflag = 0x7f0200dd;
        public static final int omanflag = 0x7f0200de;
        public static final int pakistanflag = 0x7f0200df;
        public static final int palauflag = 0x7f0200e0;
        public static final int palestinianterritory = 0x7f0200e1;
        public static final int panamaflag = 0x7f0200e2;
        public static final int papuanewguineaflag = 0x7f0200e3;
        public static final int paraguayflag = 0x7f0200e4;
        public static final int peruflag = 0x7f0200e5;
        public static final int philippinesflag = 0x7f0200e6;
        public static final int pitcairn = 0x7f0200e7;
        public static final int polandflag = 0x7f0200e8;
        public static final int portugalflag = 0x7f0200e9;
        public static final int puertoricoflag = 0x7f0200ea;
        public static final int qatarflag = 0x7f0200eb;
        public static final int reunion = 0x7f0200ec;
        public static final int romaniaflag = 0x7f0200ed;
        public static final int russiaflag = 0x7f0200ee;
        public static final int rwandaflag = 0x7f0200ef;
        public static final int saintbarthelemy = 0x7f0200f0;
        public static final int saintbarthelemyflag = 0x7f0200f1;
        public static final int sainthelenadependencies = 0x7f0200f2;
        public static final int sainthelenaflag = 0x7f0200f3;
        public static final int saintkittsandnevis = 0x7f0200f4;
        public static final int saintluciaflag = 0x7f0200f5;
        public static final int saintmartin = 0x7f0200f6;
        public static final int saintmartinflag = 0x7f0200f7;
        public static final int saintpierreandmiquelon = 0x7f0200f8;
        public static final int saintvincentandthegrenadines = 0x7f0200f9;
        public static final int samoaflag = 0x7f0200fa;
        public static final int sanmarinoflag = 0x7f0200fb;
        public static final int saotomeandprincipe = 0x7f0200fc;
        public static final int saudiarabiaflag = 0x7f0200fd;
        public static final int scotland = 0x7f0200fe;
        public static final int senegalflag = 0x7f0200ff;
        public static final int serbiaflag = 0x7f020100;
        public static final int seychellesflag = 0x7f020101;
        public static final int sierraleoneflag = 0x7f020102;
        public static final int singaporeflag = 0x7f020103;
        public static final int slovakiaflag = 0x7f020104;
        public static final int sloveniaflag = 0x7f020105;
        public static final int smom = 0x7f020106;
        public static final int solomonislandsflag = 0x7f020107;
        public static final int somaliaflag = 0x7f020108;
        public static final int southafricaflag = 0x7f020109;
        public static final int southgeorgiaflag = 0x7f02010a;
        public static final int spainflag = 0x7f02010b;
        public static final int srilankaflag = 0x7f02010c;
        public static final int sudanflag = 0x7f02010d;
        public static final int surinameflag = 0x7f02010e;
        public static final int svalbardflag = 0x7f02010f;
        public static final int svg = 0x7f020110;
        public static final int swazilandflag = 0x7f020111;
        public static final int swedenflag = 0x7f020112;
        public static final int switzerlandflag = 0x7f020113;
        public static final int syriaflag = 0x7f020114;
        public static final int taiwanflag = 0x7f020115;
        public static final int tajikistanflag = 0x7f020116;
        public static final int tanzaniaflag = 0x7f020117;
        public static final int thailandflag = 0x7f020118;
        public static final int timorlesteflag = 0x7f020119;
        public static final int togoflag = 0x7f02011a;
        public static final int tokelau = 0x7f02011b;
        public static final int tongaflag = 0x7f02011c;
        public static final int trinidadandtobago = 0x7f02011d;
        public static final int tunisiaflag = 0x7f02011e;
        public static final int turkeyflag = 0x7f02011f;
        public static final int turkmenistanflag = 0x7f020120;
        public static final int turksandcaicosislands = 0x7f020121;
        public static final int tuvaluflag = 0x7f020122;
        public static final int ugandaflag = 0x7f020123;
        public static final int ukraineflag = 0x7f020124;
        public static final int unitedarabemirates = 0x7f020125;
        public static final int unitedkingdomflag = 0x7f020126;
        public static final int unitedstatesflag = 0x7f020127;
        public static final int uruguayflag = 0x7f020128;
        public static final int uzbekistanflag = 0x7f020129;
        public static final int vanuatuflag = 0x7f02012a;
        public static final int vaticancity = 0x7f02012b;
        public static final int venezuelaflag = 0x7f02012c;
        public static final int vietnamflag = 0x7f02012d;
        public static final int virginislandsflag = 0x7f02012e;
        public static final int wales = 0x7f02012f;
        public static final int wallisandfutunaflag = 0x7f020130;
        public static final int westernsahara = 0x7f020131;
        public static final int yemenflag = 0x7f020132;
        public static final int zambiaflag = 0x7f020133;
        public static final int zimbabweflag = 0x7f020134;
    }

    public static final class id {
        public static final int action_settings = 0x7f0c0015;
        public static final int adjust_height = 0x7f0c0000;
        public static final int adjust_width = 0x7f0c0001;
        public static final int adplhome = 0x7f0c0009;
        public static final int adplquestions = 0x7f0c000d;
        public static final int auto = 0x7f0c0006;
        public static final int bannerImg = 0x7f0c0014;
        public static final int buttonAnswer1 = 0x7f0c0010;
        public static final int buttonAnswer2 = 0x7f0c0012;
        public static final int buttonAnswer3 = 0x7f0c0013;
        public static final int buttonplay = 0x7f0c000c;
        public static final int dark = 0x7f0c0007;
        public static final int icon_only = 0x7f0c0003;
        public static final int imageViewFlag = 0x7f0c0011;
        public static final int layoutQuestions = 0x7f0c000e;
        public static final int light = 0x7f0c0008;
        public static final int none = 0x7f0c0002;
        public static final int splashscreen = 0x7f0c000a;
        public static final int standard = 0x7f0c0004;
        public static final int textViewQuestion = 0x7f0c000f;
        public static final int textviewHomeflags = 0x7f0c000b;
        public static final int wide = 0x7f0c0005;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0a0000;
    }

    public static final class layout {
        public static final int activity_home = 0x7f040000;
        public static final int activity_question = 0x7f040001;
        public static final int layout_push_notification_vp = 0x7f040002;
    }

    public static final class menu {
        public static final int home = 0x7f0b0000;
        public static final int pytanie = 0x7f0b0001;
    }

    public static final class mipmap {
        public static final int vp_default_icon = 0x7f030000;
    }

    public static final class string {
        public static final int action_settings = 0x7f06001d;
        public static final int activity_pytania_next = 0x7f06001e;
        public static final int activity_pytania_previous = 0x7f06001f;
        public static final int app_name = 0x7f060020;
        public static final int correct_answer = 0x7f060021;
        public static final int end_dialog_five_to_six = 0x7f060022;
        public static final int end_dialog_header = 0x7f060023;
        public static final int end_dialog_less_three = 0x7f060024;
        public static final int end_dialog_max = 0x7f060025;
        public static final int end_dialog_message = 0x7f060026;
        public static final int end_dialog_message_options = 0x7f060027;
        public static final int end_dialog_message_options_cdn = 0x7f060028;
        public static final int end_dialog_message_options_final = 0x7f060029;
        public static final int end_dialog_seven_nine = 0x7f06002a;
        public static final int end_game_dialog_finish = 0x7f06002b;
        public static final int end_game_dialog_retry = 0x7f06002c;
        public static final int enum_other_points = 0x7f06002d;
        public static final int enum_single_point = 0x7f06002e;
        public static final int enum_two_to_four_points = 0x7f06002f;
        public static final int hello_world = 0x7f060030;
        public static final int home_activity_button_graj = 0x7f060031;
        public static final int home_znasz_flagi = 0x7f060032;
        public static final int pytania_activity_pytanie = 0x7f060034;
        public static final int title_activity_pytanie = 0x7f060035;
        public static final int wrong_answer = 0x7f060036;
        public static final int common_google_play_services_api_unavailable_text = 0x7f060000;
        public static final int common_google_play_services_enable_button = 0x7f060001;
        public static final int common_google_play_services_enable_text = 0x7f060002;
        public static final int common_google_play_services_enable_title = 0x7f060003;
        public static final int common_google_play_services_install_button = 0x7f060004;
        public static final int common_google_play_services_install_text_phone = 0x7f060005;
        public static final int common_google_play_services_install_text_tablet = 0x7f060006;
        public static final int common_google_play_services_install_title = 0x7f060007;
        public static final int common_google_play_services_invalid_account_text = 0x7f060008;
        public static final int common_google_play_services_invalid_account_title = 0x7f060009;
        public static final int common_google_play_services_network_error_text = 0x7f06000a;
        public static final int common_google_play_services_network_error_title = 0x7f06000b;
        public static final int common_google_play_services_notification_ticker = 0x7f06000c;
        public static final int common_google_play_services_restricted_profile_text = 0x7f06000d;
        public static final int common_google_play_services_restricted_profile_title = 0x7f06000e;
        public static final int common_google_play_services_sign_in_failed_text = 0x7f06000f;
        public static final int common_google_play_services_sign_in_failed_title = 0x7f060010;
        public static final int common_google_play_services_unknown_issue = 0x7f060011;
        public static final int common_google_play_services_unsupported_text = 0x7f060012;
        public static final int common_google_play_services_unsupported_title = 0x7f060013;
        public static final int common_google_play_services_update_button = 0x7f060014;
        public static final int common_google_play_services_update_text = 0x7f060015;
        public static final int common_google_play_services_update_title = 0x7f060016;
        public static final int common_google_play_services_updating_text = 0x7f060017;
        public static final int common_google_play_services_updating_title = 0x7f060018;
        public static final int common_google_play_services_wear_update_text = 0x7f060019;
        public static final int common_open_on_phone = 0x7f06001a;
        public static final int common_signin_button_text = 0x7f06001b;
        public static final int common_signin_button_text_long = 0x7f06001c;
        public static final int com_crashlytics_android_build_id = 0x7f06003a;
        public static final int prefix = 0x7f060033;
        public static final int store_picture_message = 0x7f060040;
        public static final int store_picture_title = 0x7f060041;
        public static final int accept = 0x7f060037;
        public static final int auth_google_play_services_client_facebook_display_name = 0x7f060038;
        public static final int auth_google_play_services_client_google_display_name = 0x7f060039;
        public static final int create_calendar_message = 0x7f06003b;
        public static final int create_calendar_title = 0x7f06003c;
        public static final int decline = 0x7f06003d;
        public static final int gcm_defaultSenderId = 0x7f06003e;
        public static final int google_app_id = 0x7f06003f;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;
        public static final int Theme_IAPTheme = 0x7f080002;
        public static final int full_screen_dialog = 0x7f080003;
    }

    public static final class styleable {
        public static final int[] AdDisplay = new int[] {
            0x7f010000,
            0x7f010001,
            0x7f010002,
            0x7f010003,
            0x7f010004,
            0x7f010005,
            0x7f010006,
            0x7f010007,
            0x7f010008,
            0x7f010009,
            0x7f01000a,
            0x7f01000b,
            0x7f01000c,
            0x7f01000d,
            0x7f01000e
        };
        public static final int AdDisplay_adMobTestMode = 8;
        public static final int AdDisplay_adType = 12;
        public static final int AdDisplay_animationType = 11;
        public static final int AdDisplay_customAdHeight = 14;
        public static final int AdDisplay_customAdLandscapeWidth = 6;
        public static final int AdDisplay_customAdPortraitWidth = 5;
        public static final int AdDisplay_customAdWidth = 13;
        public static final int AdDisplay_debugMode = 7;
        public static final int AdDisplay_entryAnimation = 1;
        public static final int AdDisplay_exitAnimation = 2;
        public static final int AdDisplay_fillScreenWidth = 4;
        public static final int AdDisplay_hash = 3;
        public static final int AdDisplay_sendCellId = 10;
        public static final int AdDisplay_sendNumber = 9;
        public static final int AdDisplay_dalvavelAdSize = 0;
        public static final int[] AdsAttrs = new int[] {
            0x7f01000f,
            0x7f010010,
            0x7f010011
        };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = new int[] {
            0x7f010012,
            0x7f010013,
            0x7f010014
        };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[] {
            0x7f010015,
            0x7f010016,
            0x7f010017
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class xml {
        public static final int mybackupscheme = 0x7f050000;
    }
}
