/*
 * Supplies int id constants and runs no logic of its own. The first block holds fields initialised
 * from literals, and each field's name spells out the number it holds. The second block holds
 * named fields, and each one copies one entry of the imported R.id class. Code that compares or
 * switches on ids relies on these values matching what R and the layouts assign. Nothing here
 * changes after class initialisation, and no call order is needed beyond the class being loaded
 * before a field is read.
 */
package app.resources;

import org.daldanex.ncd.anm.staging.R;

/**
 * Marked final, so it cannot be subclassed. All members are static, so callers read them through
 * the class name and never need an instance.
 */
public final class ResourceIds {
  /**
   * A static final int set from a literal is a compile-time constant. javac copies the number into
   * each class that reads it, so changing a value here only reaches those classes after they are
   * recompiled. Because the name repeats the value, a changed value also needs a renamed field to
   * keep the two in step.
   */
  public static final int ID_2131361797 = 2131361797;

  /**
   * Values in this block run from 2131361797 to 2131366353, a spread of 4556. The top value is
   * 16117294 below Integer.MAX_VALUE (2147483647), so every one fits in an int without overflow
   * and none is negative.
   */
  public static final int ID_2131362971 = 2131362971;

  public static final int ID_2131364253 = 2131364253;

  public static final int ID_2131364347 = 2131364347;

  public static final int ID_2131364402 = 2131364402;

  public static final int ID_2131364454 = 2131364454;

  public static final int ID_2131364589 = 2131364589;

  public static final int ID_2131365289 = 2131365289;

  public static final int ID_2131366027 = 2131366027;

  /**
   * Fields are laid out in rows of nine, and the order is column by column, not row by row.
   * Reading the first field of each row gives an ascending run, such as 2131361797 at the head of
   * the first row followed by 2131361798 here. Java attaches no meaning to field order, so this
   * layout only helps reading, and a new constant can go anywhere without changing behaviour.
   */
  public static final int ID_2131361798 = 2131361798;

  public static final int ID_2131362972 = 2131362972;

  public static final int ID_2131364260 = 2131364260;

  public static final int ID_2131364348 = 2131364348;

  public static final int ID_2131364403 = 2131364403;

  public static final int ID_2131364455 = 2131364455;

  public static final int ID_2131364590 = 2131364590;

  public static final int ID_2131365291 = 2131365291;

  public static final int ID_2131366028 = 2131366028;

  /**
   * Continuing the first-position run: 2131361797, 2131361798, then 2131361802 here. Gaps between
   * neighbours are allowed, so the run does not have to hold every integer in its range.
   */
  public static final int ID_2131361802 = 2131361802;

  public static final int ID_2131362973 = 2131362973;

  public static final int ID_2131364269 = 2131364269;

  public static final int ID_2131364349 = 2131364349;

  public static final int ID_2131364404 = 2131364404;

  public static final int ID_2131364456 = 2131364456;

  public static final int ID_2131364591 = 2131364591;

  public static final int ID_2131365292 = 2131365292;

  public static final int ID_2131366029 = 2131366029;

  public static final int ID_2131361804 = 2131361804;

  public static final int ID_2131363014 = 2131363014;

  public static final int ID_2131364270 = 2131364270;

  public static final int ID_2131364350 = 2131364350;

  public static final int ID_2131364405 = 2131364405;

  public static final int ID_2131364457 = 2131364457;

  public static final int ID_2131364592 = 2131364592;

  public static final int ID_2131365308 = 2131365308;

  public static final int ID_2131366032 = 2131366032;

  public static final int ID_2131361806 = 2131361806;

  public static final int ID_2131363113 = 2131363113;

  public static final int ID_2131364271 = 2131364271;

  public static final int ID_2131364351 = 2131364351;

  public static final int ID_2131364406 = 2131364406;

  public static final int ID_2131364458 = 2131364458;

  public static final int ID_2131364786 = 2131364786;

  public static final int ID_2131365312 = 2131365312;

  public static final int ID_2131366034 = 2131366034;

  public static final int ID_2131361818 = 2131361818;

  public static final int ID_2131363117 = 2131363117;

  public static final int ID_2131364272 = 2131364272;

  public static final int ID_2131364352 = 2131364352;

  public static final int ID_2131364407 = 2131364407;

  public static final int ID_2131364459 = 2131364459;

  public static final int ID_2131364814 = 2131364814;

  public static final int ID_2131365319 = 2131365319;

  public static final int ID_2131366036 = 2131366036;

  public static final int ID_2131361819 = 2131361819;

  public static final int ID_2131363119 = 2131363119;

  public static final int ID_2131364273 = 2131364273;

  public static final int ID_2131364353 = 2131364353;

  public static final int ID_2131364408 = 2131364408;

  public static final int ID_2131364460 = 2131364460;

  public static final int ID_2131364820 = 2131364820;

  public static final int ID_2131365329 = 2131365329;

  public static final int ID_2131366044 = 2131366044;

  public static final int ID_2131361825 = 2131361825;

  public static final int ID_2131363120 = 2131363120;

  public static final int ID_2131364274 = 2131364274;

  public static final int ID_2131364354 = 2131364354;

  public static final int ID_2131364409 = 2131364409;

  public static final int ID_2131364461 = 2131364461;

  public static final int ID_2131364822 = 2131364822;

  public static final int ID_2131365331 = 2131365331;

  public static final int ID_2131366046 = 2131366046;

  public static final int ID_2131361827 = 2131361827;

  public static final int ID_2131363181 = 2131363181;

  public static final int ID_2131364282 = 2131364282;

  public static final int ID_2131364355 = 2131364355;

  public static final int ID_2131364410 = 2131364410;

  public static final int ID_2131364462 = 2131364462;

  public static final int ID_2131364834 = 2131364834;

  public static final int ID_2131365332 = 2131365332;

  public static final int ID_2131366047 = 2131366047;

  public static final int ID_2131361829 = 2131361829;

  public static final int ID_2131363267 = 2131363267;

  public static final int ID_2131364284 = 2131364284;

  public static final int ID_2131364356 = 2131364356;

  public static final int ID_2131364411 = 2131364411;

  public static final int ID_2131364463 = 2131364463;

  public static final int ID_2131364835 = 2131364835;

  public static final int ID_2131365336 = 2131365336;

  public static final int ID_2131366048 = 2131366048;

  public static final int ID_2131361830 = 2131361830;

  public static final int ID_2131363268 = 2131363268;

  public static final int ID_2131364286 = 2131364286;

  public static final int ID_2131364357 = 2131364357;

  public static final int ID_2131364412 = 2131364412;

  public static final int ID_2131364464 = 2131364464;

  public static final int ID_2131364837 = 2131364837;

  public static final int ID_2131365340 = 2131365340;

  public static final int ID_2131366071 = 2131366071;

  public static final int ID_2131361836 = 2131361836;

  public static final int ID_2131363302 = 2131363302;

  public static final int ID_2131364294 = 2131364294;

  public static final int ID_2131364361 = 2131364361;

  public static final int ID_2131364413 = 2131364413;

  public static final int ID_2131364465 = 2131364465;

  public static final int ID_2131364838 = 2131364838;

  public static final int ID_2131365351 = 2131365351;

  public static final int ID_2131366074 = 2131366074;

  public static final int ID_2131361839 = 2131361839;

  public static final int ID_2131363326 = 2131363326;

  public static final int ID_2131364307 = 2131364307;

  public static final int ID_2131364362 = 2131364362;

  public static final int ID_2131364414 = 2131364414;

  public static final int ID_2131364468 = 2131364468;

  public static final int ID_2131364844 = 2131364844;

  public static final int ID_2131365352 = 2131365352;

  public static final int ID_2131366076 = 2131366076;

  public static final int ID_2131361840 = 2131361840;

  public static final int ID_2131363336 = 2131363336;

  public static final int ID_2131364308 = 2131364308;

  public static final int ID_2131364363 = 2131364363;

  public static final int ID_2131364415 = 2131364415;

  public static final int ID_2131364522 = 2131364522;

  public static final int ID_2131364880 = 2131364880;

  public static final int ID_2131365359 = 2131365359;

  public static final int ID_2131366080 = 2131366080;

  public static final int ID_2131361842 = 2131361842;

  public static final int ID_2131363342 = 2131363342;

  public static final int ID_2131364309 = 2131364309;

  public static final int ID_2131364364 = 2131364364;

  public static final int ID_2131364416 = 2131364416;

  public static final int ID_2131364523 = 2131364523;

  public static final int ID_2131364881 = 2131364881;

  public static final int ID_2131365361 = 2131365361;

  public static final int ID_2131366084 = 2131366084;

  public static final int ID_2131361844 = 2131361844;

  public static final int ID_2131363686 = 2131363686;

  public static final int ID_2131364310 = 2131364310;

  public static final int ID_2131364365 = 2131364365;

  public static final int ID_2131364417 = 2131364417;

  public static final int ID_2131364524 = 2131364524;

  public static final int ID_2131364886 = 2131364886;

  public static final int ID_2131365371 = 2131365371;

  public static final int ID_2131366093 = 2131366093;

  public static final int ID_2131361846 = 2131361846;

  public static final int ID_2131363707 = 2131363707;

  public static final int ID_2131364311 = 2131364311;

  public static final int ID_2131364366 = 2131364366;

  public static final int ID_2131364418 = 2131364418;

  public static final int ID_2131364525 = 2131364525;

  public static final int ID_2131364887 = 2131364887;

  public static final int ID_2131365386 = 2131365386;

  public static final int ID_2131366094 = 2131366094;

  public static final int ID_2131361847 = 2131361847;

  public static final int ID_2131363710 = 2131363710;

  public static final int ID_2131364312 = 2131364312;

  public static final int ID_2131364367 = 2131364367;

  public static final int ID_2131364419 = 2131364419;

  public static final int ID_2131364527 = 2131364527;

  public static final int ID_2131364890 = 2131364890;

  public static final int ID_2131365388 = 2131365388;

  public static final int ID_2131366102 = 2131366102;

  public static final int ID_2131361854 = 2131361854;

  public static final int ID_2131363885 = 2131363885;

  public static final int ID_2131364313 = 2131364313;

  public static final int ID_2131364368 = 2131364368;

  public static final int ID_2131364420 = 2131364420;

  public static final int ID_2131364529 = 2131364529;

  public static final int ID_2131364892 = 2131364892;

  public static final int ID_2131365389 = 2131365389;

  public static final int ID_2131366103 = 2131366103;

  public static final int ID_2131361856 = 2131361856;

  public static final int ID_2131363889 = 2131363889;

  public static final int ID_2131364314 = 2131364314;

  public static final int ID_2131364369 = 2131364369;

  public static final int ID_2131364421 = 2131364421;

  public static final int ID_2131364531 = 2131364531;

  public static final int ID_2131364894 = 2131364894;

  public static final int ID_2131365397 = 2131365397;

  public static final int ID_2131366114 = 2131366114;

  public static final int ID_2131361858 = 2131361858;

  public static final int ID_2131363891 = 2131363891;

  public static final int ID_2131364315 = 2131364315;

  public static final int ID_2131364370 = 2131364370;

  public static final int ID_2131364422 = 2131364422;

  public static final int ID_2131364532 = 2131364532;

  public static final int ID_2131364895 = 2131364895;

  public static final int ID_2131365427 = 2131365427;

  public static final int ID_2131366115 = 2131366115;

  public static final int ID_2131361859 = 2131361859;

  public static final int ID_2131363892 = 2131363892;

  public static final int ID_2131364316 = 2131364316;

  public static final int ID_2131364371 = 2131364371;

  public static final int ID_2131364423 = 2131364423;

  public static final int ID_2131364533 = 2131364533;

  public static final int ID_2131364897 = 2131364897;

  public static final int ID_2131365447 = 2131365447;

  public static final int ID_2131366116 = 2131366116;

  public static final int ID_2131361923 = 2131361923;

  public static final int ID_2131363893 = 2131363893;

  public static final int ID_2131364317 = 2131364317;

  public static final int ID_2131364372 = 2131364372;

  public static final int ID_2131364424 = 2131364424;

  public static final int ID_2131364535 = 2131364535;

  public static final int ID_2131364900 = 2131364900;

  public static final int ID_2131365450 = 2131365450;

  public static final int ID_2131366117 = 2131366117;

  public static final int ID_2131361950 = 2131361950;

  public static final int ID_2131363943 = 2131363943;

  public static final int ID_2131364318 = 2131364318;

  public static final int ID_2131364373 = 2131364373;

  public static final int ID_2131364425 = 2131364425;

  public static final int ID_2131364536 = 2131364536;

  public static final int ID_2131364904 = 2131364904;

  public static final int ID_2131365451 = 2131365451;

  public static final int ID_2131366118 = 2131366118;

  public static final int ID_2131362077 = 2131362077;

  public static final int ID_2131363950 = 2131363950;

  public static final int ID_2131364319 = 2131364319;

  public static final int ID_2131364374 = 2131364374;

  public static final int ID_2131364426 = 2131364426;

  public static final int ID_2131364537 = 2131364537;

  public static final int ID_2131364910 = 2131364910;

  public static final int ID_2131365459 = 2131365459;

  public static final int ID_2131366119 = 2131366119;

  public static final int ID_2131362086 = 2131362086;

  public static final int ID_2131363951 = 2131363951;

  public static final int ID_2131364320 = 2131364320;

  public static final int ID_2131364375 = 2131364375;

  public static final int ID_2131364427 = 2131364427;

  public static final int ID_2131364538 = 2131364538;

  public static final int ID_2131364911 = 2131364911;

  public static final int ID_2131365467 = 2131365467;

  public static final int ID_2131366120 = 2131366120;

  public static final int ID_2131362089 = 2131362089;

  public static final int ID_2131363952 = 2131363952;

  public static final int ID_2131364321 = 2131364321;

  public static final int ID_2131364376 = 2131364376;

  public static final int ID_2131364428 = 2131364428;

  public static final int ID_2131364539 = 2131364539;

  public static final int ID_2131365140 = 2131365140;

  public static final int ID_2131365470 = 2131365470;

  public static final int ID_2131366121 = 2131366121;

  public static final int ID_2131362124 = 2131362124;

  public static final int ID_2131363953 = 2131363953;

  public static final int ID_2131364322 = 2131364322;

  public static final int ID_2131364377 = 2131364377;

  public static final int ID_2131364429 = 2131364429;

  public static final int ID_2131364540 = 2131364540;

  public static final int ID_2131365168 = 2131365168;

  public static final int ID_2131365511 = 2131365511;

  public static final int ID_2131366136 = 2131366136;

  public static final int ID_2131362167 = 2131362167;

  public static final int ID_2131364014 = 2131364014;

  public static final int ID_2131364323 = 2131364323;

  public static final int ID_2131364378 = 2131364378;

  public static final int ID_2131364430 = 2131364430;

  public static final int ID_2131364541 = 2131364541;

  public static final int ID_2131365173 = 2131365173;

  public static final int ID_2131365540 = 2131365540;

  public static final int ID_2131366262 = 2131366262;

  public static final int ID_2131362170 = 2131362170;

  public static final int ID_2131364015 = 2131364015;

  public static final int ID_2131364324 = 2131364324;

  public static final int ID_2131364379 = 2131364379;

  public static final int ID_2131364431 = 2131364431;

  public static final int ID_2131364543 = 2131364543;

  public static final int ID_2131365177 = 2131365177;

  public static final int ID_2131365541 = 2131365541;

  public static final int ID_2131366263 = 2131366263;

  public static final int ID_2131362178 = 2131362178;

  public static final int ID_2131364020 = 2131364020;

  public static final int ID_2131364325 = 2131364325;

  public static final int ID_2131364380 = 2131364380;

  public static final int ID_2131364432 = 2131364432;

  public static final int ID_2131364545 = 2131364545;

  public static final int ID_2131365181 = 2131365181;

  public static final int ID_2131365542 = 2131365542;

  public static final int ID_2131366264 = 2131366264;

  public static final int ID_2131362179 = 2131362179;

  public static final int ID_2131364023 = 2131364023;

  public static final int ID_2131364326 = 2131364326;

  public static final int ID_2131364381 = 2131364381;

  public static final int ID_2131364433 = 2131364433;

  public static final int ID_2131364547 = 2131364547;

  public static final int ID_2131365183 = 2131365183;

  public static final int ID_2131365960 = 2131365960;

  public static final int ID_2131366266 = 2131366266;

  public static final int ID_2131362185 = 2131362185;

  public static final int ID_2131364025 = 2131364025;

  public static final int ID_2131364327 = 2131364327;

  public static final int ID_2131364382 = 2131364382;

  public static final int ID_2131364434 = 2131364434;

  public static final int ID_2131364549 = 2131364549;

  public static final int ID_2131365185 = 2131365185;

  public static final int ID_2131365961 = 2131365961;

  public static final int ID_2131366267 = 2131366267;

  public static final int ID_2131362310 = 2131362310;

  public static final int ID_2131364027 = 2131364027;

  public static final int ID_2131364328 = 2131364328;

  public static final int ID_2131364383 = 2131364383;

  public static final int ID_2131364435 = 2131364435;

  public static final int ID_2131364551 = 2131364551;

  public static final int ID_2131365186 = 2131365186;

  public static final int ID_2131365971 = 2131365971;

  public static final int ID_2131366268 = 2131366268;

  public static final int ID_2131362312 = 2131362312;

  public static final int ID_2131364029 = 2131364029;

  public static final int ID_2131364329 = 2131364329;

  public static final int ID_2131364384 = 2131364384;

  public static final int ID_2131364436 = 2131364436;

  public static final int ID_2131364553 = 2131364553;

  public static final int ID_2131365188 = 2131365188;

  public static final int ID_2131365972 = 2131365972;

  public static final int ID_2131366269 = 2131366269;

  public static final int ID_2131362317 = 2131362317;

  public static final int ID_2131364030 = 2131364030;

  public static final int ID_2131364330 = 2131364330;

  public static final int ID_2131364385 = 2131364385;

  public static final int ID_2131364437 = 2131364437;

  public static final int ID_2131364554 = 2131364554;

  public static final int ID_2131365195 = 2131365195;

  public static final int ID_2131365977 = 2131365977;

  public static final int ID_2131366276 = 2131366276;

  public static final int ID_2131362318 = 2131362318;

  public static final int ID_2131364032 = 2131364032;

  public static final int ID_2131364331 = 2131364331;

  public static final int ID_2131364386 = 2131364386;

  public static final int ID_2131364438 = 2131364438;

  public static final int ID_2131364555 = 2131364555;

  public static final int ID_2131365197 = 2131365197;

  public static final int ID_2131365978 = 2131365978;

  public static final int ID_2131366331 = 2131366331;

  public static final int ID_2131362323 = 2131362323;

  public static final int ID_2131364034 = 2131364034;

  public static final int ID_2131364332 = 2131364332;

  public static final int ID_2131364387 = 2131364387;

  public static final int ID_2131364439 = 2131364439;

  public static final int ID_2131364557 = 2131364557;

  public static final int ID_2131365199 = 2131365199;

  public static final int ID_2131365980 = 2131365980;

  public static final int ID_2131366332 = 2131366332;

  public static final int ID_2131362325 = 2131362325;

  public static final int ID_2131364036 = 2131364036;

  public static final int ID_2131364333 = 2131364333;

  public static final int ID_2131364388 = 2131364388;

  public static final int ID_2131364440 = 2131364440;

  public static final int ID_2131364559 = 2131364559;

  public static final int ID_2131365201 = 2131365201;

  public static final int ID_2131365981 = 2131365981;

  public static final int ID_2131366333 = 2131366333;

  public static final int ID_2131362491 = 2131362491;

  public static final int ID_2131364037 = 2131364037;

  public static final int ID_2131364334 = 2131364334;

  public static final int ID_2131364389 = 2131364389;

  public static final int ID_2131364441 = 2131364441;

  public static final int ID_2131364561 = 2131364561;

  public static final int ID_2131365202 = 2131365202;

  public static final int ID_2131365982 = 2131365982;

  public static final int ID_2131366334 = 2131366334;

  public static final int ID_2131362526 = 2131362526;

  public static final int ID_2131364040 = 2131364040;

  public static final int ID_2131364335 = 2131364335;

  public static final int ID_2131364390 = 2131364390;

  public static final int ID_2131364442 = 2131364442;

  public static final int ID_2131364563 = 2131364563;

  public static final int ID_2131365203 = 2131365203;

  public static final int ID_2131365983 = 2131365983;

  public static final int ID_2131366335 = 2131366335;

  public static final int ID_2131362584 = 2131362584;

  public static final int ID_2131364056 = 2131364056;

  public static final int ID_2131364336 = 2131364336;

  public static final int ID_2131364391 = 2131364391;

  public static final int ID_2131364443 = 2131364443;

  public static final int ID_2131364564 = 2131364564;

  public static final int ID_2131365206 = 2131365206;

  public static final int ID_2131365984 = 2131365984;

  public static final int ID_2131366336 = 2131366336;

  public static final int ID_2131362585 = 2131362585;

  public static final int ID_2131364081 = 2131364081;

  public static final int ID_2131364337 = 2131364337;

  public static final int ID_2131364392 = 2131364392;

  public static final int ID_2131364444 = 2131364444;

  public static final int ID_2131364565 = 2131364565;

  public static final int ID_2131365207 = 2131365207;

  public static final int ID_2131365985 = 2131365985;

  public static final int ID_2131366339 = 2131366339;

  public static final int ID_2131362615 = 2131362615;

  public static final int ID_2131364083 = 2131364083;

  public static final int ID_2131364338 = 2131364338;

  public static final int ID_2131364393 = 2131364393;

  public static final int ID_2131364445 = 2131364445;

  public static final int ID_2131364579 = 2131364579;

  public static final int ID_2131365217 = 2131365217;

  public static final int ID_2131365986 = 2131365986;

  public static final int ID_2131366340 = 2131366340;

  public static final int ID_2131362629 = 2131362629;

  public static final int ID_2131364095 = 2131364095;

  public static final int ID_2131364339 = 2131364339;

  public static final int ID_2131364394 = 2131364394;

  public static final int ID_2131364446 = 2131364446;

  public static final int ID_2131364580 = 2131364580;

  public static final int ID_2131365245 = 2131365245;

  public static final int ID_2131365989 = 2131365989;

  public static final int ID_2131366345 = 2131366345;

  public static final int ID_2131362746 = 2131362746;

  public static final int ID_2131364097 = 2131364097;

  public static final int ID_2131364340 = 2131364340;

  public static final int ID_2131364395 = 2131364395;

  public static final int ID_2131364447 = 2131364447;

  public static final int ID_2131364581 = 2131364581;

  public static final int ID_2131365257 = 2131365257;

  public static final int ID_2131365991 = 2131365991;

  /**
   * This is the largest value in the block, and it ends the ninth-position run. From the next
   * field on, each row holds eight values instead of nine.
   */
  public static final int ID_2131366353 = 2131366353;

  /**
   * The first of the eight-wide rows continues each of the first eight position runs. For example,
   * this field's 2131362783 follows 2131362746 from the previous row's first position.
   */
  public static final int ID_2131362783 = 2131362783;

  public static final int ID_2131364099 = 2131364099;

  public static final int ID_2131364341 = 2131364341;

  public static final int ID_2131364396 = 2131364396;

  public static final int ID_2131364448 = 2131364448;

  public static final int ID_2131364582 = 2131364582;

  public static final int ID_2131365259 = 2131365259;

  public static final int ID_2131365992 = 2131365992;

  public static final int ID_2131362786 = 2131362786;

  public static final int ID_2131364103 = 2131364103;

  public static final int ID_2131364342 = 2131364342;

  public static final int ID_2131364397 = 2131364397;

  public static final int ID_2131364449 = 2131364449;

  public static final int ID_2131364584 = 2131364584;

  public static final int ID_2131365266 = 2131365266;

  public static final int ID_2131366000 = 2131366000;

  public static final int ID_2131362789 = 2131362789;

  public static final int ID_2131364105 = 2131364105;

  public static final int ID_2131364343 = 2131364343;

  public static final int ID_2131364398 = 2131364398;

  public static final int ID_2131364450 = 2131364450;

  public static final int ID_2131364585 = 2131364585;

  public static final int ID_2131365270 = 2131365270;

  public static final int ID_2131366007 = 2131366007;

  public static final int ID_2131362968 = 2131362968;

  public static final int ID_2131364120 = 2131364120;

  public static final int ID_2131364344 = 2131364344;

  public static final int ID_2131364399 = 2131364399;

  public static final int ID_2131364451 = 2131364451;

  public static final int ID_2131364586 = 2131364586;

  public static final int ID_2131365272 = 2131365272;

  public static final int ID_2131366008 = 2131366008;

  public static final int ID_2131362969 = 2131362969;

  public static final int ID_2131364130 = 2131364130;

  public static final int ID_2131364345 = 2131364345;

  public static final int ID_2131364400 = 2131364400;

  public static final int ID_2131364452 = 2131364452;

  public static final int ID_2131364587 = 2131364587;

  public static final int ID_2131365274 = 2131365274;

  public static final int ID_2131366017 = 2131366017;

  /**
   * The first-position run ends here at 2131362970. It picks up at 2131362971 in the second
   * position of the very first row, so reading the columns in turn gives one unbroken ascending
   * sequence.
   */
  public static final int ID_2131362970 = 2131362970;

  /**
   * The second-position run ends here at 2131364164. The third position of the first row resumes
   * the sequence at 2131364253, which is higher, so the order still holds across the gap.
   */
  public static final int ID_2131364164 = 2131364164;

  public static final int ID_2131364346 = 2131364346;

  public static final int ID_2131364401 = 2131364401;

  public static final int ID_2131364453 = 2131364453;

  public static final int ID_2131364588 = 2131364588;

  public static final int ID_2131365278 = 2131365278;

  /**
   * This is the last literal constant and the end of the eighth-position run. Its 2131366018 is
   * below 2131366027, which starts the ninth-position run in the first row, so the ascending order
   * holds across the whole block.
   */
  public static final int ID_2131366018 = 2131366018;

  // Named ids: the R.id values (constants, so they also serve as switch labels). The ncd*Percentage
  // buttons are the ids NcdIncentiveFragment.onPercentageClick matches on.
  public static final int bleeding_after_intercourse = R.id.bleeding_after_intercourse;
  /**
   * Named fields take their values from R.id fields, not from literals, so they follow whatever
   * the resource build assigns. Whether a caller gets the number inlined depends on how R declares
   * its fields, not on this class. Static fields are initialised in the order written, but none of
   * these initialisers reads another field of this class, so reordering them changes nothing.
   */
  public static final int bleeding_after_intercourse_no = R.id.bleeding_after_intercourse_no;
  public static final int bleeding_after_intercourse_yes = R.id.bleeding_after_intercourse_yes;
  /**
   * These fields come in sets sharing one prefix: the bare name (declared just above), then _no,
   * _yes and _yes_no. Each is a separate R.id entry, so code that needs all members of a set must
   * name every one. The four-field sets continue through the bleeding, discharge and
   * post-menopausal groups below.
   */
  public static final int bleeding_after_intercourse_yes_no = R.id.bleeding_after_intercourse_yes_no;
  public static final int bleeding_between_period = R.id.bleeding_between_period;
  public static final int bleeding_between_period_no = R.id.bleeding_between_period_no;
  public static final int bleeding_between_period_yes = R.id.bleeding_between_period_yes;
  public static final int bleeding_between_period_yes_no = R.id.bleeding_between_period_yes_no;
  /**
   * Most field names here copy their R.id name exactly, so searching for either name finds the
   * other. The ncd…Percentage fields further down are the exceptions.
   */
  public static final int btnOk = R.id.btnOk;
  public static final int btn_cervical_rescreening = R.id.btn_cervical_rescreening;
  public static final int btn_re_screen_reason_cancel = R.id.btn_re_screen_reason_cancel;
  public static final int btn_re_screen_reason_submit = R.id.btn_re_screen_reason_submit;
  public static final int button_general_addnew = R.id.button_general_addnew;
  public static final int cancer_cervix_symptoms_back = R.id.cancer_cervix_symptoms_back;
  public static final int cancer_cervix_symptoms_save = R.id.cancer_cervix_symptoms_save;
  public static final int cancer_referral_no = R.id.cancer_referral_no;
  public static final int cancer_referral_yes = R.id.cancer_referral_yes;
  public static final int cancer_referred_to_other = R.id.cancer_referred_to_other;
  public static final int cancer_referred_to_other_value = R.id.cancer_referred_to_other_value;
  public static final int cervical_rescreen_info = R.id.cervical_rescreen_info;
  public static final int cervical_symptoms_remarks = R.id.cervical_symptoms_remarks;
  public static final int cervix_symptom_visit_date_input = R.id.cervix_symptom_visit_date_input;
  /**
   * Unlike the other yes/no sets, this one has no bare-named field. Only the _no, _yes and _yes_no
   * variants are declared.
   */
  public static final int cervix_symptoms_related_symptoms_no = R.id.cervix_symptoms_related_symptoms_no;
  public static final int cervix_symptoms_related_symptoms_yes = R.id.cervix_symptoms_related_symptoms_yes;
  public static final int cervix_symptoms_related_symptoms_yes_no = R.id.cervix_symptoms_related_symptoms_yes_no;
  public static final int condition_label = R.id.condition_label;
  public static final int condition_spinner = R.id.condition_spinner;
  public static final int delete_button = R.id.delete_button;
  public static final int diaPopulationErrorMessage = R.id.diaPopulationErrorMessage;
  /**
   * The dia entry has an extra Screened segment that its htn and oral counterparts,
   * htnYearlyTargetAchievedMessage and oralYearlyTargetAchievedMessage, do not. Code looking these
   * up by a shared name pattern would miss it, so refer to each field directly.
   */
  public static final int diaScreenedYearlyTargetAchievedMessage = R.id.diaScreenedYearlyTargetAchievedMessage;
  /**
   * The prefixes dmProportion, proportionHtn, ncdScreenedDia, ncdScreenedHtn and oral each take
   * the same three suffixes: AnmValue, AshaValue and MlhpValue. The prefixes do not follow one
   * word order, so searching by suffix is the reliable way to find every member of a set.
   */
  public static final int dmProportionAnmValue = R.id.dmProportionAnmValue;
  public static final int dmProportionAshaValue = R.id.dmProportionAshaValue;
  public static final int dmProportionMlhpValue = R.id.dmProportionMlhpValue;
  public static final int duration_et = R.id.duration_et;
  public static final int excessive_bleeding_during_period = R.id.excessive_bleeding_during_period;
  public static final int excessive_bleeding_period_no = R.id.excessive_bleeding_period_no;
  public static final int excessive_bleeding_period_yes = R.id.excessive_bleeding_period_yes;
  public static final int excessive_bleeding_period_yes_no = R.id.excessive_bleeding_period_yes_no;
  public static final int excessive_foul_smelling = R.id.excessive_foul_smelling;
  public static final int foul_smelling_discharge_no = R.id.foul_smelling_discharge_no;
  public static final int foul_smelling_discharge_yes = R.id.foul_smelling_discharge_yes;
  public static final int foul_smelling_discharge_yes_no = R.id.foul_smelling_discharge_yes_no;
  public static final int freq_spinner = R.id.freq_spinner;
  public static final int general_disease_complaint_value = R.id.general_disease_complaint_value;
  public static final int general_disease_date_value = R.id.general_disease_date_value;
  public static final int general_disease_followup_date_value = R.id.general_disease_followup_date_value;
  public static final int general_disease_remarks_value = R.id.general_disease_remarks_value;
  public static final int general_disease_save = R.id.general_disease_save;
  public static final int general_history_list = R.id.general_history_list;
  public static final int general_manage_history = R.id.general_manage_history;
  public static final int general_manage_medicine_layout = R.id.general_manage_medicine_layout;
  public static final int general_medicine_duration = R.id.general_medicine_duration;
  public static final int general_medicine_frequency = R.id.general_medicine_frequency;
  public static final int general_medicine_instruction = R.id.general_medicine_instruction;
  public static final int general_medicine_name = R.id.general_medicine_name;
  public static final int healthWorkerNumberTv = R.id.healthWorkerNumberTv;
  public static final int htnPopulationErrorMessage = R.id.htnPopulationErrorMessage;
  public static final int htnYearlyTargetAchievedMessage = R.id.htnYearlyTargetAchievedMessage;
  public static final int hypertension_referred_to = R.id.hypertension_referred_to;
  public static final int ivIndicator = R.id.ivIndicator;
  public static final int lastSyncedValue = R.id.lastSyncedValue;
  public static final int medicine_auto_complete = R.id.medicine_auto_complete;
  public static final int medicine_label = R.id.medicine_label;
  public static final int medicine_row = R.id.medicine_row;
  public static final int monthSpinner = R.id.monthSpinner;
  public static final int monthlyIncentiveCycleTv = R.id.monthlyIncentiveCycleTv;
  /**
   * This field's name differs from its source: the camelCase ncdDiaTreatmentPercentage reads the
   * snake_case R.id.ncd_dia_treatment_percentage. Renaming the layout id means editing only the
   * right-hand side here, while callers keep using the camelCase field.
   */
  public static final int ncdDiaTreatmentPercentage = R.id.ncd_dia_treatment_percentage;
  public static final int ncdOralPercentage = R.id.ncd_oral_percentage;
  public static final int ncdScreenedDiaAnmValue = R.id.ncdScreenedDiaAnmValue;
  public static final int ncdScreenedDiaAshaValue = R.id.ncdScreenedDiaAshaValue;
  public static final int ncdScreenedDiaMlhpValue = R.id.ncdScreenedDiaMlhpValue;
  /**
   * Same renaming pattern as above: the camelCase field maps to R.id.ncd_screened_dia_percentage.
   * Searching the layouts for the field name alone will not find the view.
   */
  public static final int ncdScreenedDiaPercentage = R.id.ncd_screened_dia_percentage;
  public static final int ncdScreenedHtnAnmValue = R.id.ncdScreenedHtnAnmValue;
  public static final int ncdScreenedHtnAshaValue = R.id.ncdScreenedHtnAshaValue;
  public static final int ncdScreenedHtnMlhpValue = R.id.ncdScreenedHtnMlhpValue;
  public static final int ncdScreenedHtnPercentage = R.id.ncd_screened_htn_percentage;
  /**
   * The R.id name keeps an upper-case HTM segment while the field uses Htm. Java identifiers are
   * case-sensitive, so the right-hand side must match R exactly or the class will not compile.
   */
  public static final int ncdTreatmentProportionHtmPercentage = R.id.ncd_treatment_proportion_HTM_percentage;
  public static final int oralAnmValue = R.id.oralAnmValue;
  public static final int oralAshaValue = R.id.oralAshaValue;
  public static final int oralMlhpValue = R.id.oralMlhpValue;
  public static final int oralPopulationErrorMessage = R.id.oralPopulationErrorMessage;
  public static final int oralYearlyTargetAchievedMessage = R.id.oralYearlyTargetAchievedMessage;
  public static final int oral_remarks_input = R.id.oral_remarks_input;
  public static final int post_menopausal_bleeding = R.id.post_menopausal_bleeding;
  public static final int postmenopausal_bleeding_no = R.id.postmenopausal_bleeding_no;
  public static final int postmenopausal_bleeding_yes = R.id.postmenopausal_bleeding_yes;
  public static final int postmenopausal_bleeding_yes_no = R.id.postmenopausal_bleeding_yes_no;
  public static final int progressbar = R.id.progressbar;
  public static final int proportionHtnAnmValue = R.id.proportionHtnAnmValue;
  public static final int proportionHtnAshaValue = R.id.proportionHtnAshaValue;
  public static final int proportionHtnMlhpValue = R.id.proportionHtnMlhpValue;
  public static final int quant_used_et = R.id.quant_used_et;
  public static final int rb_re_screening_reason_no = R.id.rb_re_screening_reason_no;
  public static final int rb_re_screening_reason_yes = R.id.rb_re_screening_reason_yes;
  public static final int referral_back = R.id.referral_back;
  public static final int referral_followup = R.id.referral_followup;
  public static final int referral_save = R.id.referral_save;
  public static final int referred_to_value = R.id.referred_to_value;
  public static final int rg_rescreening_reason = R.id.rg_rescreening_reason;
  public static final int searchIncentive = R.id.searchIncentive;
  public static final int sp_re_screen_reason = R.id.sp_re_screen_reason;
  public static final int spl_instruction_spinner = R.id.spl_instruction_spinner;
  /**
   * Six title fields and six values fields share the suffixes 1 to 6. Nothing in this class links
   * a title to its values field, so any pairing lives entirely in the code that reads them.
   */
  public static final int title1 = R.id.title1;
  public static final int title2 = R.id.title2;
  public static final int title3 = R.id.title3;
  public static final int title4 = R.id.title4;
  public static final int title5 = R.id.title5;
  public static final int title6 = R.id.title6;
  public static final int txtDiaScreenedApproved = R.id.txtDiaScreenedApproved;
  public static final int txtDiaTotalPopulationCount = R.id.txtDiaTotalPopulationCount;
  public static final int txtDiaTreatmentApproved = R.id.txtDiaTreatmentApproved;
  public static final int txtHtnScreenedApproved = R.id.txtHtnScreenedApproved;
  public static final int txtHtnTreatmentApproved = R.id.txtHtnTreatmentApproved;
  public static final int txtOralDenominator = R.id.txtOralDenominator;
  public static final int txtOralNumerator = R.id.txtOralNumerator;
  public static final int txtOralScreenedApproved = R.id.txtOralScreenedApproved;
  public static final int txtScreenedDiabetesCount = R.id.txtScreenedDiabetesCount;
  public static final int txtScreenedHtnTotalPopulationCount = R.id.txtScreenedHtnTotalPopulationCount;
  public static final int txtScreenedHypertensionCount = R.id.txtScreenedHypertensionCount;
  public static final int txtTreatmentDiaDenominator = R.id.txtTreatmentDiaDenominator;
  public static final int txtTreatmentDiaNumerator = R.id.txtTreatmentDiaNumerator;
  public static final int txtTreatmentHtnDenominator = R.id.txtTreatmentHtnDenominator;
  public static final int txtTreatmentHtnNumerator = R.id.txtTreatmentHtnNumerator;
  public static final int txt_cervical_next_screen = R.id.txt_cervical_next_screen;
  public static final int values1 = R.id.values1;
  public static final int values2 = R.id.values2;
  public static final int values3 = R.id.values3;
  public static final int values4 = R.id.values4;
  public static final int values5 = R.id.values5;
  public static final int values6 = R.id.values6;
  /**
   * This is the last field. Any named id added after it must have a matching R.id entry, because
   * each initialiser names an R.id field directly and a missing one stops the class from
   * compiling.
   */
  public static final int yearSpinner = R.id.yearSpinner;
}
