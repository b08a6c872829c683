package flip.mivolio.com;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int iconBackground = 2131099765;

    public static int colorPrimary = 2131099698;

    public static int splashscreen_background = 2131100608;
  }

  public static final class drawable {
    private drawable() {}

    public static int splashscreen_logo = 2131231206;

    public static int ic_launcher_background = 2131231006;

    public static int assets_banks_mercantil = 2131230860;

    public static int assets_payments_maestro = 2131230867;

    public static int assets_banks_bnc = 2131230857;

    public static int assets_banks_delsur = 2131230858;

    public static int assets_banks_banesco = 2131230851;

    public static int assets_payments_zelle = 2131230870;

    public static int node_modules_reactnativeratings_dist_images_bell = 2131231158;

    public static int pos_assets_money_eur_coin10 = 2131231189;

    public static int pos_assets_logo = 2131231182;

    public static int assets_banks_bfcbancofondocomun = 2131230856;

    public static int assets_banks_bbvaprovincial = 2131230855;

    public static int assets_banks_bangente = 2131230853;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231163;

    public static int assets_banks_banplus = 2131230854;

    public static int pos_assets_money_eur_coin100 = 2131231190;

    public static int assets_banks_banfanb = 2131230852;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231162;

    public static int assets_payments_cashea = 2131230866;

    public static int assets_banks_venezolanodecredito = 2131230864;

    public static int assets_banks_sofitasa = 2131230863;

    public static int assets_banks_r4bancomicrofinanciero = 2131230862;

    public static int kiosk_assets_logo = 2131231018;

    public static int assets_banks_bancodevenezuela = 2131230847;

    public static int assets_banks_bancocaroni = 2131230845;

    public static int assets_banks_bancrecer = 2131230850;

    public static int assets_banks_bancoagricola = 2131230844;

    public static int pos_assets_money_eur_bill20 = 2131231185;

    public static int assets_banks_n58bancodigital = 2131230861;

    public static int assets_banks_bancoplaza = 2131230849;

    public static int pos_assets_money_eur_bill50 = 2131231187;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231165;

    public static int pos_assets_money_eur_coin1 = 2131231188;

    public static int pos_assets_money_eur_coin5 = 2131231194;

    public static int assets_logow = 2131230865;

    public static int pos_assets_money_eur_coin2 = 2131231191;

    public static int pos_assets_money_eur_bill100 = 2131231184;

    public static int assets_applogo = 2131230839;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231166;

    public static int node_modules_reactnativeratings_dist_images_star = 2131231161;

    public static int pos_assets_money_eur_coin50 = 2131231195;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231164;

    public static int rn_edit_text_material = 2131231198;

    public static int assets_banks_100banco = 2131230840;

    public static int assets_banks_bancamiga = 2131230841;

    public static int node_modules_reactnativeratings_dist_images_airbnbstar = 2131231156;

    public static int node_modules_reactnativeratings_dist_images_heart = 2131231159;

    public static int assets_payments_mastercard = 2131230868;

    public static int assets_banks_bancaribe = 2131230842;

    public static int node_modules_reactnativeratings_dist_images_rocket = 2131231160;

    public static int assets_banks_bancoactivo = 2131230843;

    public static int node_modules_reactnativeratings_dist_images_airbnbstarselected = 2131231157;

    public static int assets_banks_exterior = 2131230859;

    public static int pos_assets_money_eur_bill10 = 2131231183;

    public static int assets_banks_bancodeltesoro = 2131230846;

    public static int assets_payments_visa = 2131230869;

    public static int pos_assets_money_eur_coin200 = 2131231193;

    public static int assets_banks_bancodigitaldelostrabajadores = 2131230848;

    public static int pos_assets_money_eur_coin20 = 2131231192;

    public static int pos_assets_money_eur_bill5 = 2131231186;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427401;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_round = 2131689474;

    public static int ic_launcher_foreground = 2131689473;
  }

  public static final class raw {
    private raw() {}

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131820597;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131820583;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131820588;

    public static int assets_fonts_montserrat_montserratthin = 2131820571;

    public static int assets_fonts_manrope_manropethin = 2131820564;

    public static int assets_fonts_recoleta_recoletamedium = 2131820575;

    public static int assets_fonts_manrope_manropeblack = 2131820558;

    public static int assets_videos_platomicoloop = 2131820580;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131820596;

    public static int assets_fonts_montserrat_montserratregular = 2131820569;

    public static int assets_fonts_recoleta_recoletasemibold = 2131820577;

    public static int assets_fonts_montserrat_montserratbold = 2131820566;

    public static int assets_fonts_recoleta_recoletalight = 2131820574;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131820586;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131820587;

    public static int assets_fonts_figtree_figtree = 2131820555;

    public static int assets_fonts_sourcecode_sourcecode = 2131820579;

    public static int assets_fonts_manrope_manropelight = 2131820560;

    public static int assets_fonts_alkaline_alkalinebold = 2131820545;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131820591;

    public static int assets_fonts_manrope_manropesemibold = 2131820563;

    public static int assets_fonts_alkaline_alkalineregular = 2131820547;

    public static int keep = 2131820581;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131820595;

    public static int assets_fonts_manrope_manropebold = 2131820559;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820594;

    public static int assets_fonts_recoleta_recoletablack = 2131820572;

    public static int assets_fonts_recoleta_recoletathin = 2131820578;

    public static int assets_fonts_alkalinecaps_alkalinesemibold = 2131820553;

    public static int assets_fonts_ballpricks_ballpricks = 2131820554;

    public static int assets_fonts_manrope_manroperegular = 2131820562;

    public static int assets_fonts_alkalinecaps_alkalinebold = 2131820550;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131820590;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131820582;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131820584;

    public static int assets_fonts_alkalinecaps_alkalineblack = 2131820549;

    public static int assets_fonts_recoleta_recoletaregular = 2131820576;

    public static int assets_fonts_montserrat_montserratmedium = 2131820568;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820592;

    public static int assets_fonts_alkaline_alkalinemedium = 2131820546;

    public static int assets_fonts_alkaline_alkalineblack = 2131820544;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820585;

    public static int assets_fonts_manrope_manropemedium = 2131820561;

    public static int assets_fonts_alkaline_alkalinesemibold = 2131820548;

    public static int assets_fonts_helveticaneue_helveticaneuemedium = 2131820556;

    public static int assets_fonts_alkalinecaps_alkalinemedium = 2131820551;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820593;

    public static int assets_fonts_helveticaneue_helveticaneueregular = 2131820557;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131820589;

    public static int assets_fonts_montserrat_montserratsemibold = 2131820570;

    public static int assets_fonts_recoleta_recoletabold = 2131820573;

    public static int assets_fonts_montserrat_montserratlight = 2131820567;

    public static int assets_fonts_alkalinecaps_alkalineregular = 2131820552;

    public static int assets_fonts_montserrat_montserratblack = 2131820565;
  }

  public static final class string {
    private string() {}

    public static int react_native_dev_server_ip = 2131886403;

    public static int expo_runtime_version = 2131886257;

    public static int app_name = 2131886109;

    public static int expo_splash_screen_resize_mode = 2131886258;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_SplashScreen = 2131952263;

    public static int AppTheme = 2131951629;
  }
}
