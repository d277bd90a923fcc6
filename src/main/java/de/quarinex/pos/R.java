package de.quarinex.pos;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int ic_launcher_background =
        0x7f020004;
    public static int marke_auf_lila =
        0x7f020005;
    public static int marke_auf_lila_dunkel =
        0x7f020006;
    public static int marke_auf_rot =
        0x7f020007;
    public static int marke_auf_rot_dunkel =
        0x7f020008;
    public static int marke_bezahlen =
        0x7f020009;
    public static int marke_bezahlen_dunkel =
        0x7f02000a;
    public static int marke_feld_rand =
        0x7f02000b;
    public static int marke_feld_rand_dunkel =
        0x7f02000c;
    public static int marke_gelb =
        0x7f02000d;
    public static int marke_gelb_dunkel =
        0x7f02000e;
    public static int marke_gelb_flaeche =
        0x7f02000f;
    public static int marke_gelb_flaeche_dunkel =
        0x7f020010;
    public static int marke_gelb_linie =
        0x7f020011;
    public static int marke_gelb_linie_dunkel =
        0x7f020012;
    public static int marke_gruen =
        0x7f020013;
    public static int marke_gruen_dunkel =
        0x7f020014;
    public static int marke_gruen_flaeche =
        0x7f020015;
    public static int marke_gruen_flaeche_dunkel =
        0x7f020016;
    public static int marke_gruen_linie =
        0x7f020017;
    public static int marke_gruen_linie_dunkel =
        0x7f020018;
    public static int marke_grund =
        0x7f020019;
    public static int marke_grund_dunkel =
        0x7f02001a;
    public static int marke_info_flaeche =
        0x7f02001b;
    public static int marke_info_flaeche_dunkel =
        0x7f02001c;
    public static int marke_info_linie =
        0x7f02001d;
    public static int marke_info_linie_dunkel =
        0x7f02001e;
    public static int marke_karte =
        0x7f02001f;
    public static int marke_karte_dunkel =
        0x7f020020;
    public static int marke_lila =
        0x7f020021;
    public static int marke_lila_dunkel =
        0x7f020022;
    public static int marke_lila_hover =
        0x7f020023;
    public static int marke_lila_hover_dunkel =
        0x7f020024;
    public static int marke_lila_schrift =
        0x7f020025;
    public static int marke_lila_schrift_dunkel =
        0x7f020026;
    public static int marke_linie =
        0x7f020027;
    public static int marke_linie2 =
        0x7f020028;
    public static int marke_linie2_dunkel =
        0x7f020029;
    public static int marke_linie_dunkel =
        0x7f02002a;
    public static int marke_orange =
        0x7f02002b;
    public static int marke_orange_dunkel =
        0x7f02002c;
    public static int marke_rot =
        0x7f02002d;
    public static int marke_rot_dunkel =
        0x7f02002e;
    public static int marke_rot_flaeche =
        0x7f02002f;
    public static int marke_rot_flaeche_dunkel =
        0x7f020030;
    public static int marke_rot_linie =
        0x7f020031;
    public static int marke_rot_linie_dunkel =
        0x7f020032;
    public static int marke_tinte =
        0x7f020033;
    public static int marke_tinte_blass =
        0x7f020034;
    public static int marke_tinte_blass_dunkel =
        0x7f020035;
    public static int marke_tinte_dunkel =
        0x7f020036;
    public static int marke_tinte_leise =
        0x7f020037;
    public static int marke_tinte_leise_dunkel =
        0x7f020038;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground =
        0x7f040006;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher =
        0x7f080000;
    public static int ic_launcher_round =
        0x7f080001;
  }

  public static final class xml {
    private xml() {}
    public static int dateipfade =
        0x7f0c0000;
  }
}
