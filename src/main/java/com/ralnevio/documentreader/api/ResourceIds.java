/*
 * Publishes a flat table of 981 public static int identifiers that other code reads as
 * ResourceIds.name. Of these, 968 are hexadecimal literals and the last 13 take their values from
 * fields of R.string. The class is abstract but has no abstract members or methods, so it is not
 * instantiated directly and only holds the fields. No field is final, so none is a compile-time
 * constant. Every read happens at run time, the first read initializes the class and runs each
 * initializer in textual order, and any code can reassign a field for all later readers. The
 * literals are listed by letter, while their numeric order runs by suffix.
 */
package com.ralnevio.documentreader.api;

/**
 * String resource identifiers.
 */

public abstract class ResourceIds {


    /**
     * Every literal starts with 0x7f11, so all values lie between 0x7f110000 and 0x7f110660, well
     * below Integer.MAX_VALUE. That makes each one a positive int that prints in decimal as
     * 2131820544 plus its low 16 bits; upperA, with low bits 0x1b or 27, prints as 2131820571.
     * Because the field is not final it is not a constant expression, so it cannot appear as a
     * case label in a switch; comparisons against it need if tests or a map.
     */
    public static int upperA = 0x7f11001b;

    /**
     * Within the uppercase single-letter run each value is one above the previous letter's, so
     * upperB at 0x7f11001c is upperA plus 1. This holds from upperA up to upperQ.
     */
    public static int upperB = 0x7f11001c;

    public static int upperC = 0x7f11001d;

    public static int upperD = 0x7f11001e;

    public static int upperE = 0x7f11001f;

    public static int upperF = 0x7f110020;

    public static int upperG = 0x7f110021;

    public static int upperH = 0x7f110022;

    public static int upperI = 0x7f110023;

    public static int upperJ = 0x7f110024;

    public static int upperK = 0x7f110025;

    public static int upperL = 0x7f110026;

    public static int upperM = 0x7f110027;

    public static int upperN = 0x7f110028;

    public static int upperO = 0x7f110029;

    public static int upperP = 0x7f11002a;

    public static int upperQ = 0x7f11002b;

    /**
     * upperR is 0x7f11002d, two above upperQ at 0x7f11002b, so no field in this class holds
     * 0x7f11002c. From upperR on, each capital sits at its alphabet index plus 0x7f11001c instead
     * of plus 0x7f11001b; upperZ, index 25, gives 0x7f110035.
     */
    public static int upperR = 0x7f11002d;

    public static int upperS = 0x7f11002e;

    public static int upperT = 0x7f11002f;

    public static int upperU = 0x7f110030;

    public static int upperV = 0x7f110031;

    public static int upperW = 0x7f110032;

    public static int upperX = 0x7f110033;

    public static int upperY = 0x7f110034;

    /**
     * upperZ closes the uppercase single-letter run at 0x7f110035. The next value up in the whole
     * class is lowerA0 at 0x7f110036, declared much further down, so nearness in value says
     * nothing about nearness in the file.
     */
    public static int upperZ = 0x7f110035;

    /**
     * lowerA holds 0x7f110000, the smallest literal in the class, yet it is declared after the 26
     * uppercase single letters. Numerically the lowercase single letters come first, filling
     * 0x7f110000 to 0x7f11001a just below upperA.
     */
    public static int lowerA = 0x7f110000;

    public static int lowerB = 0x7f110001;

    public static int lowerC = 0x7f110002;

    public static int lowerD = 0x7f110003;

    /**
     * lowerE is 0x7f110005, two above lowerD, so no field here holds 0x7f110004. From lowerE to
     * lowerZ each letter sits at its alphabet index plus 1; lowerZ, index 25, gives 0x1a.
     */
    public static int lowerE = 0x7f110005;

    public static int lowerF = 0x7f110006;

    public static int lowerG = 0x7f110007;

    public static int lowerH = 0x7f110008;

    public static int lowerI = 0x7f110009;

    public static int lowerJ = 0x7f11000a;

    public static int lowerK = 0x7f11000b;

    public static int lowerL = 0x7f11000c;

    public static int lowerM = 0x7f11000d;

    public static int lowerN = 0x7f11000e;

    public static int lowerO = 0x7f11000f;

    public static int lowerP = 0x7f110010;

    public static int lowerQ = 0x7f110011;

    public static int lowerR = 0x7f110012;

    public static int lowerS = 0x7f110013;

    public static int lowerT = 0x7f110014;

    public static int lowerU = 0x7f110015;

    public static int lowerV = 0x7f110016;

    public static int lowerW = 0x7f110017;

    public static int lowerX = 0x7f110018;

    public static int lowerY = 0x7f110019;

    /**
     * lowerZ at 0x7f11001a and upperA at 0x7f11001b are adjacent. The two single-letter runs
     * together cover the 54 numbers from 0x7f110000 to 0x7f110035 with 52 fields, the two missing
     * values being the single skips at lowerE and upperR.
     */
    public static int lowerZ = 0x7f11001a;

    /**
     * The suffixed fields start here, grouped by capital letter, with each letter listing suffixes
     * 0 to 9 and then a onward. Neighbours in the file are therefore far apart in value: upperA0
     * at 0x7f110050 and upperA1 at 0x7f1100e5 differ by 0x95, or 149.
     */
    public static int upperA0 = 0x7f110050;

    /**
     * Fields that share suffix and case form their own numeric run, each one above the letter
     * before it: upperA1 is 0x7f1100e5, upperB1 is 0x7f1100e6, and so on to upperZ1 at 0x7f1100fe,
     * which is 0xe5 plus 25 with no gaps.
     */
    public static int upperA1 = 0x7f1100e5;

    public static int upperA2 = 0x7f110119;

    /**
     * upperA3 at 0x7f110338 is 0x21f, or 543, above upperA2 at 0x7f110119. The rest of the
     * uppercase suffix-2 run and all lowercase suffix-3 fields lie between them, and the lowercase
     * run itself leaps from 0x7f11013f to 0x7f110324. The uppercase suffix-3 run has no gaps and
     * ends at upperZ3, 0x338 plus 25, or 0x351.
     */
    public static int upperA3 = 0x7f110338;

    public static int upperA4 = 0x7f11036d;

    public static int upperA5 = 0x7f1103ba;

    public static int upperA6 = 0x7f1103ee;

    public static int upperA7 = 0x7f110422;

    public static int upperA8 = 0x7f110456;

    public static int upperA9 = 0x7f11048a;

    /**
     * After suffix 9 the suffixes continue with a, and numeric order follows that sequence. The
     * uppercase suffix-9 run ends at upperZ9, 0x7f1104a5, the lowercase suffix-a run fills
     * 0x7f1104a6 to 0x7f1104d4, and upperAa resumes at 0x7f1104d5.
     */
    public static int upperAa = 0x7f1104d5;

    public static int upperAb = 0x7f110509;

    public static int upperAc = 0x7f110541;

    public static int upperAd = 0x7f110579;

    public static int upperAe = 0x7f1105b1;

    public static int upperAf = 0x7f1105e9;

    public static int upperAg = 0x7f110623;

    /**
     * Only capitals A to F carry an h suffix, so they have 18 suffixed fields each and G to Z have
     * 17. upperAh through upperFh, at 0x7f11065b to 0x7f110660, are the six highest literals in
     * the class, sitting directly above lowerZh at 0x7f11065a.
     */
    public static int upperAh = 0x7f11065b;

    /**
     * The uppercase suffix-0 run climbs by one per letter with no gaps: upperA0 is 0x7f110050,
     * upperB0 is 0x7f110051, and upperZ0 ends at 0x7f110069, since 0x50 plus 25 is 0x69.
     */
    public static int upperB0 = 0x7f110051;

    public static int upperB1 = 0x7f1100e6;

    public static int upperB2 = 0x7f11011a;

    public static int upperB3 = 0x7f110339;

    public static int upperB4 = 0x7f11036e;

    public static int upperB5 = 0x7f1103bb;

    public static int upperB6 = 0x7f1103ef;

    public static int upperB7 = 0x7f110423;

    public static int upperB8 = 0x7f110457;

    public static int upperB9 = 0x7f11048b;

    public static int upperBa = 0x7f1104d6;

    public static int upperBb = 0x7f11050a;

    public static int upperBc = 0x7f110542;

    public static int upperBd = 0x7f11057a;

    public static int upperBe = 0x7f1105b2;

    public static int upperBf = 0x7f1105ea;

    /**
     * upperBg at 0x7f110625 is two above upperAg at 0x7f110623, so the suffix-g run cannot be
     * computed as upperAg plus the letter index. From upperBg it is 0x624 plus the index up to
     * upperKg at 0x62e, after which further steps of two appear at upperLg and upperPg.
     */
    public static int upperBg = 0x7f110625;

    public static int upperBh = 0x7f11065c;

    public static int upperC0 = 0x7f110052;

    public static int upperC1 = 0x7f1100e7;

    public static int upperC2 = 0x7f11011b;

    public static int upperC3 = 0x7f11033a;

    public static int upperC4 = 0x7f11036f;

    public static int upperC5 = 0x7f1103bc;

    public static int upperC6 = 0x7f1103f0;

    public static int upperC7 = 0x7f110424;

    public static int upperC8 = 0x7f110458;

    public static int upperC9 = 0x7f11048c;

    public static int upperCa = 0x7f1104d7;

    public static int upperCb = 0x7f11050b;

    public static int upperCc = 0x7f110543;

    public static int upperCd = 0x7f11057b;

    public static int upperCe = 0x7f1105b3;

    public static int upperCf = 0x7f1105eb;

    public static int upperCg = 0x7f110626;

    public static int upperCh = 0x7f11065d;

    public static int upperD0 = 0x7f110053;

    public static int upperD1 = 0x7f1100e8;

    public static int upperD2 = 0x7f11011c;

    public static int upperD3 = 0x7f11033b;

    public static int upperD4 = 0x7f110370;

    public static int upperD5 = 0x7f1103bd;

    public static int upperD6 = 0x7f1103f1;

    public static int upperD7 = 0x7f110425;

    public static int upperD8 = 0x7f110459;

    public static int upperD9 = 0x7f11048d;

    public static int upperDa = 0x7f1104d8;

    public static int upperDb = 0x7f11050c;

    public static int upperDc = 0x7f110544;

    /**
     * upperDd at 0x7f11057d is two above upperCd at 0x7f11057b. The uppercase suffix-d run has
     * further gaps at upperLd and upperVd, so its 26 fields from upperAd at 0x579 to upperZd at
     * 0x596 spread over 30 numbers.
     */
    public static int upperDd = 0x7f11057d;

    public static int upperDe = 0x7f1105b4;

    public static int upperDf = 0x7f1105ec;

    public static int upperDg = 0x7f110627;

    public static int upperDh = 0x7f11065e;

    public static int upperE0 = 0x7f110054;

    public static int upperE1 = 0x7f1100e9;

    public static int upperE2 = 0x7f11011d;

    public static int upperE3 = 0x7f11033c;

    public static int upperE4 = 0x7f110371;

    public static int upperE5 = 0x7f1103be;

    public static int upperE6 = 0x7f1103f2;

    public static int upperE7 = 0x7f110426;

    public static int upperE8 = 0x7f11045a;

    public static int upperE9 = 0x7f11048e;

    public static int upperEa = 0x7f1104d9;

    public static int upperEb = 0x7f11050d;

    public static int upperEc = 0x7f110545;

    public static int upperEd = 0x7f11057e;

    public static int upperEe = 0x7f1105b5;

    public static int upperEf = 0x7f1105ed;

    public static int upperEg = 0x7f110628;

    public static int upperEh = 0x7f11065f;

    public static int upperF0 = 0x7f110055;

    public static int upperF1 = 0x7f1100ea;

    public static int upperF2 = 0x7f11011e;

    public static int upperF3 = 0x7f11033d;

    public static int upperF4 = 0x7f110372;

    public static int upperF5 = 0x7f1103bf;

    public static int upperF6 = 0x7f1103f3;

    public static int upperF7 = 0x7f110427;

    public static int upperF8 = 0x7f11045b;

    public static int upperF9 = 0x7f11048f;

    public static int upperFa = 0x7f1104da;

    public static int upperFb = 0x7f11050e;

    public static int upperFc = 0x7f110546;

    public static int upperFd = 0x7f11057f;

    public static int upperFe = 0x7f1105b6;

    public static int upperFf = 0x7f1105ee;

    public static int upperFg = 0x7f110629;

    /**
     * upperFh at 0x7f110660, or 2131822176, is the largest literal in the class. The next declared
     * field, upperG0, drops back to 0x7f110056, one of many places where file order and numeric
     * order disagree.
     */
    public static int upperFh = 0x7f110660;

    public static int upperG0 = 0x7f110056;

    public static int upperG1 = 0x7f1100eb;

    public static int upperG2 = 0x7f11011f;

    public static int upperG3 = 0x7f11033e;

    public static int upperG4 = 0x7f110373;

    public static int upperG5 = 0x7f1103c0;

    public static int upperG6 = 0x7f1103f4;

    public static int upperG7 = 0x7f110428;

    public static int upperG8 = 0x7f11045c;

    public static int upperG9 = 0x7f110490;

    public static int upperGa = 0x7f1104db;

    public static int upperGb = 0x7f11050f;

    public static int upperGc = 0x7f110547;

    public static int upperGd = 0x7f110580;

    public static int upperGe = 0x7f1105b7;

    public static int upperGf = 0x7f1105ef;

    /**
     * upperGg ends the G group at suffix g. No capital from G to Z has an h field, so a reflective
     * lookup such as getField for upperGh would throw NoSuchFieldException, while the same lookup
     * for upperFh succeeds.
     */
    public static int upperGg = 0x7f11062a;

    public static int upperH0 = 0x7f110057;

    public static int upperH1 = 0x7f1100ec;

    public static int upperH2 = 0x7f110120;

    public static int upperH3 = 0x7f11033f;

    public static int upperH4 = 0x7f110374;

    public static int upperH5 = 0x7f1103c1;

    public static int upperH6 = 0x7f1103f5;

    public static int upperH7 = 0x7f110429;

    public static int upperH8 = 0x7f11045d;

    public static int upperH9 = 0x7f110491;

    public static int upperHa = 0x7f1104dc;

    public static int upperHb = 0x7f110510;

    public static int upperHc = 0x7f110548;

    public static int upperHd = 0x7f110581;

    public static int upperHe = 0x7f1105b8;

    /**
     * upperHf at 0x7f1105f1 is two above upperGf at 0x7f1105ef. The uppercase suffix-f run widens
     * again at upperJf, upperMf and upperRf, so upperZf at 0x7f110607 ends 30 above upperAf at
     * 0x7f1105e9, not 25.
     */
    public static int upperHf = 0x7f1105f1;

    public static int upperHg = 0x7f11062b;

    public static int upperI0 = 0x7f110058;

    public static int upperI1 = 0x7f1100ed;

    public static int upperI2 = 0x7f110121;

    public static int upperI3 = 0x7f110340;

    public static int upperI4 = 0x7f110375;

    public static int upperI5 = 0x7f1103c2;

    public static int upperI6 = 0x7f1103f6;

    public static int upperI7 = 0x7f11042a;

    public static int upperI8 = 0x7f11045e;

    public static int upperI9 = 0x7f110492;

    public static int upperIa = 0x7f1104dd;

    public static int upperIb = 0x7f110511;

    public static int upperIc = 0x7f110549;

    public static int upperId = 0x7f110582;

    public static int upperIe = 0x7f1105b9;

    public static int upperIf = 0x7f1105f2;

    public static int upperIg = 0x7f11062c;

    public static int upperJ0 = 0x7f110059;

    public static int upperJ1 = 0x7f1100ee;

    public static int upperJ2 = 0x7f110122;

    public static int upperJ3 = 0x7f110341;

    public static int upperJ4 = 0x7f110376;

    public static int upperJ5 = 0x7f1103c3;

    public static int upperJ6 = 0x7f1103f7;

    public static int upperJ7 = 0x7f11042b;

    public static int upperJ8 = 0x7f11045f;

    public static int upperJ9 = 0x7f110493;

    public static int upperJa = 0x7f1104de;

    public static int upperJb = 0x7f110512;

    public static int upperJc = 0x7f11054a;

    public static int upperJd = 0x7f110583;

    public static int upperJe = 0x7f1105ba;

    public static int upperJf = 0x7f1105f4;

    public static int upperJg = 0x7f11062d;

    public static int upperK0 = 0x7f11005a;

    public static int upperK1 = 0x7f1100ef;

    public static int upperK2 = 0x7f110123;

    public static int upperK3 = 0x7f110342;

    public static int upperK4 = 0x7f110377;

    public static int upperK5 = 0x7f1103c4;

    public static int upperK6 = 0x7f1103f8;

    public static int upperK7 = 0x7f11042c;

    public static int upperK8 = 0x7f110460;

    public static int upperK9 = 0x7f110494;

    public static int upperKa = 0x7f1104df;

    public static int upperKb = 0x7f110513;

    public static int upperKc = 0x7f11054b;

    public static int upperKd = 0x7f110584;

    public static int upperKe = 0x7f1105bb;

    public static int upperKf = 0x7f1105f5;

    public static int upperKg = 0x7f11062e;

    public static int upperL0 = 0x7f11005b;

    public static int upperL1 = 0x7f1100f0;

    public static int upperL2 = 0x7f110124;

    public static int upperL3 = 0x7f110343;

    public static int upperL4 = 0x7f110378;

    public static int upperL5 = 0x7f1103c5;

    public static int upperL6 = 0x7f1103f9;

    public static int upperL7 = 0x7f11042d;

    public static int upperL8 = 0x7f110461;

    public static int upperL9 = 0x7f110495;

    public static int upperLa = 0x7f1104e0;

    public static int upperLb = 0x7f110514;

    public static int upperLc = 0x7f11054c;

    /**
     * upperLd at 0x7f110587 is three above upperKd at 0x7f110584, the widest step in the uppercase
     * suffix-d run.
     */
    public static int upperLd = 0x7f110587;

    public static int upperLe = 0x7f1105bc;

    public static int upperLf = 0x7f1105f6;

    public static int upperLg = 0x7f110630;

    public static int upperM0 = 0x7f11005c;

    public static int upperM1 = 0x7f1100f1;

    public static int upperM2 = 0x7f110125;

    public static int upperM3 = 0x7f110344;

    public static int upperM4 = 0x7f110379;

    public static int upperM5 = 0x7f1103c6;

    public static int upperM6 = 0x7f1103fa;

    public static int upperM7 = 0x7f11042e;

    public static int upperM8 = 0x7f110462;

    public static int upperM9 = 0x7f110496;

    public static int upperMa = 0x7f1104e1;

    public static int upperMb = 0x7f110515;

    public static int upperMc = 0x7f11054d;

    public static int upperMd = 0x7f110588;

    public static int upperMe = 0x7f1105bd;

    public static int upperMf = 0x7f1105f9;

    public static int upperMg = 0x7f110631;

    public static int upperN0 = 0x7f11005d;

    public static int upperN1 = 0x7f1100f2;

    public static int upperN2 = 0x7f110126;

    public static int upperN3 = 0x7f110345;

    public static int upperN4 = 0x7f11037a;

    public static int upperN5 = 0x7f1103c7;

    public static int upperN6 = 0x7f1103fb;

    public static int upperN7 = 0x7f11042f;

    public static int upperN8 = 0x7f110463;

    public static int upperN9 = 0x7f110497;

    public static int upperNa = 0x7f1104e2;

    /**
     * upperNb jumps five, from upperMb at 0x7f110515 to 0x7f11051a. Letters N to Z then continue
     * one apart up to upperZb at 0x7f110526, which is 0x51a plus 12.
     */
    public static int upperNb = 0x7f11051a;

    public static int upperNc = 0x7f11054e;

    public static int upperNd = 0x7f110589;

    public static int upperNe = 0x7f1105be;

    public static int upperNf = 0x7f1105fa;

    public static int upperNg = 0x7f110632;

    public static int upperO0 = 0x7f11005e;

    public static int upperO1 = 0x7f1100f3;

    public static int upperO2 = 0x7f110127;

    public static int upperO3 = 0x7f110346;

    public static int upperO4 = 0x7f11037b;

    public static int upperO5 = 0x7f1103c8;

    public static int upperO6 = 0x7f1103fc;

    public static int upperO7 = 0x7f110430;

    public static int upperO8 = 0x7f110464;

    public static int upperO9 = 0x7f110498;

    public static int upperOa = 0x7f1104e3;

    public static int upperOb = 0x7f11051b;

    /**
     * upperOc at 0x7f110551 is three above upperNc at 0x7f11054e. upperPc to upperZc follow one
     * apart and end at 0x7f11055c, directly below lowerAd at 0x7f11055d.
     */
    public static int upperOc = 0x7f110551;

    public static int upperOd = 0x7f11058a;

    public static int upperOe = 0x7f1105bf;

    public static int upperOf = 0x7f1105fb;

    public static int upperOg = 0x7f110633;

    public static int upperP0 = 0x7f11005f;

    public static int upperP1 = 0x7f1100f4;

    public static int upperP2 = 0x7f110128;

    public static int upperP3 = 0x7f110347;

    public static int upperP4 = 0x7f11037c;

    public static int upperP5 = 0x7f1103c9;

    public static int upperP6 = 0x7f1103fd;

    public static int upperP7 = 0x7f110431;

    public static int upperP8 = 0x7f110465;

    public static int upperP9 = 0x7f110499;

    public static int upperPa = 0x7f1104e4;

    public static int upperPb = 0x7f11051c;

    public static int upperPc = 0x7f110552;

    public static int upperPd = 0x7f11058b;

    public static int upperPe = 0x7f1105c0;

    public static int upperPf = 0x7f1105fc;

    public static int upperPg = 0x7f110635;

    public static int upperQ0 = 0x7f110060;

    public static int upperQ1 = 0x7f1100f5;

    public static int upperQ2 = 0x7f110129;

    public static int upperQ3 = 0x7f110348;

    public static int upperQ4 = 0x7f11037d;

    public static int upperQ5 = 0x7f1103ca;

    public static int upperQ6 = 0x7f1103fe;

    public static int upperQ7 = 0x7f110432;

    public static int upperQ8 = 0x7f110466;

    public static int upperQ9 = 0x7f11049a;

    public static int upperQa = 0x7f1104e5;

    public static int upperQb = 0x7f11051d;

    public static int upperQc = 0x7f110553;

    public static int upperQd = 0x7f11058c;

    public static int upperQe = 0x7f1105c1;

    public static int upperQf = 0x7f1105fd;

    public static int upperQg = 0x7f110636;

    public static int upperR0 = 0x7f110061;

    public static int upperR1 = 0x7f1100f6;

    public static int upperR2 = 0x7f11012a;

    public static int upperR3 = 0x7f110349;

    /**
     * upperR4 at 0x7f11037f skips one value after upperQ4, and upperU4 at 0x7f110383 skips another
     * after upperT4. As a result upperZ4 lands at 0x7f110388, two above the 0x7f110386 that
     * upperA4 at 0x36d plus 25 would give.
     */
    public static int upperR4 = 0x7f11037f;

    public static int upperR5 = 0x7f1103cb;

    public static int upperR6 = 0x7f1103ff;

    public static int upperR7 = 0x7f110433;

    public static int upperR8 = 0x7f110467;

    public static int upperR9 = 0x7f11049b;

    public static int upperRa = 0x7f1104e6;

    public static int upperRb = 0x7f11051e;

    public static int upperRc = 0x7f110554;

    public static int upperRd = 0x7f11058d;

    public static int upperRe = 0x7f1105c2;

    public static int upperRf = 0x7f1105ff;

    public static int upperRg = 0x7f110637;

    public static int upperS0 = 0x7f110062;

    public static int upperS1 = 0x7f1100f7;

    public static int upperS2 = 0x7f11012b;

    public static int upperS3 = 0x7f11034a;

    public static int upperS4 = 0x7f110380;

    public static int upperS5 = 0x7f1103cc;

    public static int upperS6 = 0x7f110400;

    public static int upperS7 = 0x7f110434;

    public static int upperS8 = 0x7f110468;

    public static int upperS9 = 0x7f11049c;

    public static int upperSa = 0x7f1104e7;

    public static int upperSb = 0x7f11051f;

    public static int upperSc = 0x7f110555;

    public static int upperSd = 0x7f11058e;

    public static int upperSe = 0x7f1105c3;

    public static int upperSf = 0x7f110600;

    public static int upperSg = 0x7f110638;

    public static int upperT0 = 0x7f110063;

    public static int upperT1 = 0x7f1100f8;

    public static int upperT2 = 0x7f11012c;

    public static int upperT3 = 0x7f11034b;

    public static int upperT4 = 0x7f110381;

    public static int upperT5 = 0x7f1103cd;

    public static int upperT6 = 0x7f110401;

    public static int upperT7 = 0x7f110435;

    public static int upperT8 = 0x7f110469;

    public static int upperT9 = 0x7f11049d;

    public static int upperTa = 0x7f1104e8;

    public static int upperTb = 0x7f110520;

    public static int upperTc = 0x7f110556;

    public static int upperTd = 0x7f11058f;

    public static int upperTe = 0x7f1105c4;

    public static int upperTf = 0x7f110601;

    public static int upperTg = 0x7f110639;

    public static int upperU0 = 0x7f110064;

    public static int upperU1 = 0x7f1100f9;

    public static int upperU2 = 0x7f11012d;

    public static int upperU3 = 0x7f11034c;

    public static int upperU4 = 0x7f110383;

    public static int upperU5 = 0x7f1103ce;

    public static int upperU6 = 0x7f110402;

    public static int upperU7 = 0x7f110436;

    public static int upperU8 = 0x7f11046a;

    /**
     * upperU9 at 0x7f11049f is two above upperT9, and upperX9 at 0x7f1104a3 is two above upperW9.
     * upperZ9 at 0x7f1104a5 then sits directly below lowerAa at 0x7f1104a6.
     */
    public static int upperU9 = 0x7f11049f;

    public static int upperUa = 0x7f1104e9;

    public static int upperUb = 0x7f110521;

    public static int upperUc = 0x7f110557;

    public static int upperUd = 0x7f110590;

    public static int upperUe = 0x7f1105c5;

    public static int upperUf = 0x7f110602;

    public static int upperUg = 0x7f11063a;

    public static int upperV0 = 0x7f110065;

    public static int upperV1 = 0x7f1100fa;

    public static int upperV2 = 0x7f11012e;

    public static int upperV3 = 0x7f11034d;

    public static int upperV4 = 0x7f110384;

    public static int upperV5 = 0x7f1103cf;

    public static int upperV6 = 0x7f110403;

    public static int upperV7 = 0x7f110437;

    public static int upperV8 = 0x7f11046b;

    public static int upperV9 = 0x7f1104a0;

    public static int upperVa = 0x7f1104ea;

    public static int upperVb = 0x7f110522;

    public static int upperVc = 0x7f110558;

    public static int upperVd = 0x7f110592;

    public static int upperVe = 0x7f1105c6;

    public static int upperVf = 0x7f110603;

    public static int upperVg = 0x7f11063b;

    public static int upperW0 = 0x7f110066;

    public static int upperW1 = 0x7f1100fb;

    public static int upperW2 = 0x7f11012f;

    public static int upperW3 = 0x7f11034e;

    public static int upperW4 = 0x7f110385;

    public static int upperW5 = 0x7f1103d0;

    public static int upperW6 = 0x7f110404;

    public static int upperW7 = 0x7f110438;

    public static int upperW8 = 0x7f11046c;

    public static int upperW9 = 0x7f1104a1;

    public static int upperWa = 0x7f1104eb;

    public static int upperWb = 0x7f110523;

    public static int upperWc = 0x7f110559;

    public static int upperWd = 0x7f110593;

    /**
     * upperWe at 0x7f1105c8 is the only step of two in the uppercase suffix-e run, which otherwise
     * climbs by one from upperAe at 0x7f1105b1 to upperZe at 0x7f1105cb.
     */
    public static int upperWe = 0x7f1105c8;

    public static int upperWf = 0x7f110604;

    public static int upperWg = 0x7f11063c;

    public static int upperX0 = 0x7f110067;

    public static int upperX1 = 0x7f1100fc;

    public static int upperX2 = 0x7f110130;

    public static int upperX3 = 0x7f11034f;

    public static int upperX4 = 0x7f110386;

    public static int upperX5 = 0x7f1103d1;

    public static int upperX6 = 0x7f110405;

    public static int upperX7 = 0x7f110439;

    public static int upperX8 = 0x7f11046d;

    public static int upperX9 = 0x7f1104a3;

    public static int upperXa = 0x7f1104ec;

    public static int upperXb = 0x7f110524;

    public static int upperXc = 0x7f11055a;

    public static int upperXd = 0x7f110594;

    public static int upperXe = 0x7f1105c9;

    public static int upperXf = 0x7f110605;

    public static int upperXg = 0x7f11063d;

    public static int upperY0 = 0x7f110068;

    public static int upperY1 = 0x7f1100fd;

    public static int upperY2 = 0x7f110131;

    public static int upperY3 = 0x7f110350;

    public static int upperY4 = 0x7f110387;

    public static int upperY5 = 0x7f1103d2;

    public static int upperY6 = 0x7f110406;

    public static int upperY7 = 0x7f11043a;

    public static int upperY8 = 0x7f11046e;

    public static int upperY9 = 0x7f1104a4;

    public static int upperYa = 0x7f1104ed;

    public static int upperYb = 0x7f110525;

    public static int upperYc = 0x7f11055b;

    public static int upperYd = 0x7f110595;

    public static int upperYe = 0x7f1105ca;

    public static int upperYf = 0x7f110606;

    public static int upperYg = 0x7f11063e;

    public static int upperZ0 = 0x7f110069;

    public static int upperZ1 = 0x7f1100fe;

    public static int upperZ2 = 0x7f110132;

    public static int upperZ3 = 0x7f110351;

    public static int upperZ4 = 0x7f110388;

    public static int upperZ5 = 0x7f1103d3;

    public static int upperZ6 = 0x7f110407;

    public static int upperZ7 = 0x7f11043b;

    public static int upperZ8 = 0x7f11046f;

    public static int upperZ9 = 0x7f1104a5;

    public static int upperZa = 0x7f1104ee;

    public static int upperZb = 0x7f110526;

    public static int upperZc = 0x7f11055c;

    public static int upperZd = 0x7f110596;

    public static int upperZe = 0x7f1105cb;

    public static int upperZf = 0x7f110607;

    /**
     * upperZg at 0x7f11063f ends the uppercase suffix-g run. The next value, 0x7f110640, is
     * lowerAh, so suffix h, like every other suffix here, opens with its lowercase fields.
     */
    public static int upperZg = 0x7f11063f;

    /**
     * lowerA0 opens the lowercase suffixed groups at 0x7f110036, one above upperZ. The lowercase
     * suffix-0 run has no gaps up to lowerZ0 at 0x7f11004f, which is 0x36 plus 25, and lies
     * directly below upperA0 at 0x7f110050.
     */
    public static int lowerA0 = 0x7f110036;

    /**
     * lowerA1 at 0x7f11006a follows upperZ0 at 0x7f110069 directly, but only lowerA1 to lowerI1
     * continue one apart from here.
     */
    public static int lowerA1 = 0x7f11006a;

    public static int lowerA2 = 0x7f1100ff;

    public static int lowerA3 = 0x7f110133;

    public static int lowerA4 = 0x7f110352;

    public static int lowerA5 = 0x7f110389;

    public static int lowerA6 = 0x7f1103d4;

    public static int lowerA7 = 0x7f110408;

    public static int lowerA8 = 0x7f11043c;

    public static int lowerA9 = 0x7f110470;

    public static int lowerAa = 0x7f1104a6;

    public static int lowerAb = 0x7f1104ef;

    public static int lowerAc = 0x7f110527;

    public static int lowerAd = 0x7f11055d;

    public static int lowerAe = 0x7f110597;

    public static int lowerAf = 0x7f1105cc;

    public static int lowerAg = 0x7f110608;

    /**
     * Unlike the capitals, all 26 lowercase letters carry an h suffix, from lowerAh at 0x7f110640
     * to lowerZh at 0x7f11065a, so a lookup for any lowercase letter with suffix h finds a field.
     */
    public static int lowerAh = 0x7f110640;

    public static int lowerB0 = 0x7f110037;

    public static int lowerB1 = 0x7f11006b;

    public static int lowerB2 = 0x7f110100;

    public static int lowerB3 = 0x7f110134;

    public static int lowerB4 = 0x7f110353;

    public static int lowerB5 = 0x7f11038a;

    public static int lowerB6 = 0x7f1103d5;

    public static int lowerB7 = 0x7f110409;

    public static int lowerB8 = 0x7f11043d;

    public static int lowerB9 = 0x7f110471;

    public static int lowerBa = 0x7f1104a7;

    public static int lowerBb = 0x7f1104f0;

    public static int lowerBc = 0x7f110528;

    public static int lowerBd = 0x7f11055e;

    public static int lowerBe = 0x7f110598;

    public static int lowerBf = 0x7f1105cd;

    public static int lowerBg = 0x7f110609;

    public static int lowerBh = 0x7f110641;

    public static int lowerC0 = 0x7f110038;

    public static int lowerC1 = 0x7f11006c;

    public static int lowerC2 = 0x7f110101;

    public static int lowerC3 = 0x7f110135;

    public static int lowerC4 = 0x7f110354;

    public static int lowerC5 = 0x7f11038b;

    public static int lowerC6 = 0x7f1103d6;

    public static int lowerC7 = 0x7f11040a;

    public static int lowerC8 = 0x7f11043e;

    public static int lowerC9 = 0x7f110472;

    public static int lowerCa = 0x7f1104a8;

    public static int lowerCb = 0x7f1104f1;

    public static int lowerCc = 0x7f110529;

    public static int lowerCd = 0x7f11055f;

    public static int lowerCe = 0x7f110599;

    public static int lowerCf = 0x7f1105ce;

    public static int lowerCg = 0x7f11060a;

    public static int lowerCh = 0x7f110642;

    public static int lowerD0 = 0x7f110039;

    public static int lowerD1 = 0x7f11006d;

    public static int lowerD2 = 0x7f110102;

    public static int lowerD3 = 0x7f110136;

    public static int lowerD4 = 0x7f110355;

    public static int lowerD5 = 0x7f11038c;

    public static int lowerD6 = 0x7f1103d7;

    public static int lowerD7 = 0x7f11040b;

    public static int lowerD8 = 0x7f11043f;

    public static int lowerD9 = 0x7f110473;

    /**
     * lowerDa at 0x7f1104bd is 21 above lowerCa at 0x7f1104a8, and lowerIa skips once more. The 26
     * lowercase suffix-a fields therefore spread over the 47 numbers from 0x7f1104a6 to
     * 0x7f1104d4.
     */
    public static int lowerDa = 0x7f1104bd;

    public static int lowerDb = 0x7f1104f2;

    public static int lowerDc = 0x7f11052a;

    public static int lowerDd = 0x7f110560;

    public static int lowerDe = 0x7f11059a;

    public static int lowerDf = 0x7f1105cf;

    public static int lowerDg = 0x7f11060b;

    public static int lowerDh = 0x7f110643;

    public static int lowerE0 = 0x7f11003a;

    public static int lowerE1 = 0x7f11006e;

    public static int lowerE2 = 0x7f110103;

    public static int lowerE3 = 0x7f110137;

    public static int lowerE4 = 0x7f110356;

    public static int lowerE5 = 0x7f11038d;

    public static int lowerE6 = 0x7f1103d8;

    public static int lowerE7 = 0x7f11040c;

    public static int lowerE8 = 0x7f110440;

    public static int lowerE9 = 0x7f110474;

    public static int lowerEa = 0x7f1104be;

    public static int lowerEb = 0x7f1104f3;

    public static int lowerEc = 0x7f11052b;

    public static int lowerEd = 0x7f110561;

    public static int lowerEe = 0x7f11059b;

    public static int lowerEf = 0x7f1105d0;

    public static int lowerEg = 0x7f11060c;

    public static int lowerEh = 0x7f110644;

    public static int lowerF0 = 0x7f11003b;

    public static int lowerF1 = 0x7f11006f;

    public static int lowerF2 = 0x7f110104;

    public static int lowerF3 = 0x7f110138;

    public static int lowerF4 = 0x7f110357;

    public static int lowerF5 = 0x7f11038e;

    public static int lowerF6 = 0x7f1103d9;

    public static int lowerF7 = 0x7f11040d;

    public static int lowerF8 = 0x7f110441;

    public static int lowerF9 = 0x7f110475;

    public static int lowerFa = 0x7f1104bf;

    public static int lowerFb = 0x7f1104f4;

    public static int lowerFc = 0x7f11052c;

    public static int lowerFd = 0x7f110562;

    public static int lowerFe = 0x7f11059c;

    public static int lowerFf = 0x7f1105d1;

    public static int lowerFg = 0x7f11060d;

    public static int lowerFh = 0x7f110645;

    public static int lowerG0 = 0x7f11003c;

    public static int lowerG1 = 0x7f110070;

    public static int lowerG2 = 0x7f110105;

    public static int lowerG3 = 0x7f110139;

    public static int lowerG4 = 0x7f110358;

    public static int lowerG5 = 0x7f11038f;

    public static int lowerG6 = 0x7f1103da;

    public static int lowerG7 = 0x7f11040e;

    public static int lowerG8 = 0x7f110442;

    public static int lowerG9 = 0x7f110476;

    public static int lowerGa = 0x7f1104c0;

    public static int lowerGb = 0x7f1104f5;

    public static int lowerGc = 0x7f11052d;

    public static int lowerGd = 0x7f110563;

    public static int lowerGe = 0x7f11059d;

    public static int lowerGf = 0x7f1105d2;

    public static int lowerGg = 0x7f11060e;

    public static int lowerGh = 0x7f110646;

    public static int lowerH0 = 0x7f11003d;

    public static int lowerH1 = 0x7f110071;

    public static int lowerH2 = 0x7f110106;

    public static int lowerH3 = 0x7f11013a;

    public static int lowerH4 = 0x7f110359;

    public static int lowerH5 = 0x7f110390;

    public static int lowerH6 = 0x7f1103db;

    public static int lowerH7 = 0x7f11040f;

    public static int lowerH8 = 0x7f110443;

    public static int lowerH9 = 0x7f110477;

    public static int lowerHa = 0x7f1104c1;

    public static int lowerHb = 0x7f1104f6;

    public static int lowerHc = 0x7f11052e;

    /**
     * lowerHd at 0x7f110565 is two above lowerGd, and lowerJd at 0x7f110568 is two above lowerId.
     * The run still ends at lowerZd, 0x7f110578, directly below upperAd.
     */
    public static int lowerHd = 0x7f110565;

    public static int lowerHe = 0x7f11059e;

    public static int lowerHf = 0x7f1105d3;

    public static int lowerHg = 0x7f11060f;

    public static int lowerHh = 0x7f110647;

    public static int lowerI0 = 0x7f11003e;

    public static int lowerI1 = 0x7f110072;

    public static int lowerI2 = 0x7f110107;

    public static int lowerI3 = 0x7f11013b;

    public static int lowerI4 = 0x7f11035a;

    public static int lowerI5 = 0x7f110391;

    public static int lowerI6 = 0x7f1103dc;

    public static int lowerI7 = 0x7f110410;

    public static int lowerI8 = 0x7f110444;

    public static int lowerI9 = 0x7f110478;

    /**
     * lowerIa at 0x7f1104c3 is two above lowerHa at 0x7f1104c1. From there the run climbs by one
     * to lowerZa at 0x7f1104d4.
     */
    public static int lowerIa = 0x7f1104c3;

    public static int lowerIb = 0x7f1104f7;

    public static int lowerIc = 0x7f11052f;

    public static int lowerId = 0x7f110566;

    public static int lowerIe = 0x7f11059f;

    public static int lowerIf = 0x7f1105d4;

    public static int lowerIg = 0x7f110610;

    public static int lowerIh = 0x7f110648;

    public static int lowerJ0 = 0x7f11003f;

    /**
     * lowerJ1 jumps to 0x7f1100d4 from lowerI1 at 0x7f110072, a step of 0x62, or 98. lowerJ1 to
     * lowerZ1 then run one apart to 0x7f1100e4, directly below upperA1.
     */
    public static int lowerJ1 = 0x7f1100d4;

    public static int lowerJ2 = 0x7f110108;

    public static int lowerJ3 = 0x7f11013c;

    public static int lowerJ4 = 0x7f11035b;

    public static int lowerJ5 = 0x7f110392;

    public static int lowerJ6 = 0x7f1103dd;

    public static int lowerJ7 = 0x7f110411;

    public static int lowerJ8 = 0x7f110445;

    public static int lowerJ9 = 0x7f110479;

    public static int lowerJa = 0x7f1104c4;

    public static int lowerJb = 0x7f1104f8;

    public static int lowerJc = 0x7f110530;

    public static int lowerJd = 0x7f110568;

    public static int lowerJe = 0x7f1105a0;

    public static int lowerJf = 0x7f1105d5;

    public static int lowerJg = 0x7f110611;

    /**
     * lowerJh at 0x7f11064a is two above lowerIh at 0x7f110648, the only gap in the lowercase
     * suffix-h run.
     */
    public static int lowerJh = 0x7f11064a;

    public static int lowerK0 = 0x7f110040;

    public static int lowerK1 = 0x7f1100d5;

    public static int lowerK2 = 0x7f110109;

    public static int lowerK3 = 0x7f11013d;

    public static int lowerK4 = 0x7f11035c;

    public static int lowerK5 = 0x7f110393;

    public static int lowerK6 = 0x7f1103de;

    public static int lowerK7 = 0x7f110412;

    public static int lowerK8 = 0x7f110446;

    public static int lowerK9 = 0x7f11047a;

    public static int lowerKa = 0x7f1104c5;

    public static int lowerKb = 0x7f1104f9;

    public static int lowerKc = 0x7f110531;

    public static int lowerKd = 0x7f110569;

    public static int lowerKe = 0x7f1105a1;

    /**
     * lowerKf at 0x7f1105d9 is four above lowerJf at 0x7f1105d5. lowerLf onward climbs by one to
     * lowerZf at 0x7f1105e8, directly below upperAf.
     */
    public static int lowerKf = 0x7f1105d9;

    public static int lowerKg = 0x7f110612;

    public static int lowerKh = 0x7f11064b;

    public static int lowerL0 = 0x7f110041;

    public static int lowerL1 = 0x7f1100d6;

    public static int lowerL2 = 0x7f11010a;

    public static int lowerL3 = 0x7f11013e;

    public static int lowerL4 = 0x7f11035d;

    public static int lowerL5 = 0x7f110394;

    public static int lowerL6 = 0x7f1103df;

    public static int lowerL7 = 0x7f110413;

    public static int lowerL8 = 0x7f110447;

    public static int lowerL9 = 0x7f11047b;

    public static int lowerLa = 0x7f1104c6;

    public static int lowerLb = 0x7f1104fa;

    public static int lowerLc = 0x7f110532;

    public static int lowerLd = 0x7f11056a;

    public static int lowerLe = 0x7f1105a2;

    public static int lowerLf = 0x7f1105da;

    public static int lowerLg = 0x7f110613;

    public static int lowerLh = 0x7f11064c;

    public static int lowerM0 = 0x7f110042;

    public static int lowerM1 = 0x7f1100d7;

    public static int lowerM2 = 0x7f11010b;

    public static int lowerM3 = 0x7f11013f;

    public static int lowerM4 = 0x7f11035e;

    public static int lowerM5 = 0x7f110395;

    public static int lowerM6 = 0x7f1103e0;

    public static int lowerM7 = 0x7f110414;

    public static int lowerM8 = 0x7f110448;

    public static int lowerM9 = 0x7f11047c;

    public static int lowerMa = 0x7f1104c7;

    public static int lowerMb = 0x7f1104fb;

    public static int lowerMc = 0x7f110533;

    public static int lowerMd = 0x7f11056b;

    public static int lowerMe = 0x7f1105a3;

    public static int lowerMf = 0x7f1105db;

    public static int lowerMg = 0x7f110614;

    public static int lowerMh = 0x7f11064d;

    public static int lowerN0 = 0x7f110043;

    public static int lowerN1 = 0x7f1100d8;

    public static int lowerN2 = 0x7f11010c;

    /**
     * lowerN3 jumps to 0x7f110324 from lowerM3 at 0x7f11013f, a step of 0x1e5, or 485, the largest
     * between neighbouring letters of one suffix run in this class.
     */
    public static int lowerN3 = 0x7f110324;

    public static int lowerN4 = 0x7f11035f;

    public static int lowerN5 = 0x7f110396;

    public static int lowerN6 = 0x7f1103e1;

    public static int lowerN7 = 0x7f110415;

    public static int lowerN8 = 0x7f110449;

    public static int lowerN9 = 0x7f11047d;

    public static int lowerNa = 0x7f1104c8;

    public static int lowerNb = 0x7f1104fc;

    public static int lowerNc = 0x7f110534;

    public static int lowerNd = 0x7f11056c;

    public static int lowerNe = 0x7f1105a4;

    public static int lowerNf = 0x7f1105dc;

    public static int lowerNg = 0x7f110615;

    public static int lowerNh = 0x7f11064e;

    public static int lowerO0 = 0x7f110044;

    public static int lowerO1 = 0x7f1100d9;

    public static int lowerO2 = 0x7f11010d;

    public static int lowerO3 = 0x7f110325;

    public static int lowerO4 = 0x7f110360;

    public static int lowerO5 = 0x7f110397;

    public static int lowerO6 = 0x7f1103e2;

    public static int lowerO7 = 0x7f110416;

    public static int lowerO8 = 0x7f11044a;

    public static int lowerO9 = 0x7f11047e;

    public static int lowerOa = 0x7f1104c9;

    public static int lowerOb = 0x7f1104fd;

    public static int lowerOc = 0x7f110535;

    public static int lowerOd = 0x7f11056d;

    public static int lowerOe = 0x7f1105a5;

    public static int lowerOf = 0x7f1105dd;

    public static int lowerOg = 0x7f110616;

    public static int lowerOh = 0x7f11064f;

    public static int lowerP0 = 0x7f110045;

    public static int lowerP1 = 0x7f1100da;

    public static int lowerP2 = 0x7f11010e;

    public static int lowerP3 = 0x7f110326;

    public static int lowerP4 = 0x7f110361;

    public static int lowerP5 = 0x7f110398;

    public static int lowerP6 = 0x7f1103e3;

    public static int lowerP7 = 0x7f110417;

    public static int lowerP8 = 0x7f11044b;

    public static int lowerP9 = 0x7f11047f;

    public static int lowerPa = 0x7f1104ca;

    public static int lowerPb = 0x7f1104fe;

    public static int lowerPc = 0x7f110536;

    public static int lowerPd = 0x7f11056e;

    public static int lowerPe = 0x7f1105a6;

    public static int lowerPf = 0x7f1105de;

    public static int lowerPg = 0x7f110617;

    public static int lowerPh = 0x7f110650;

    public static int lowerQ0 = 0x7f110046;

    public static int lowerQ1 = 0x7f1100db;

    public static int lowerQ2 = 0x7f11010f;

    public static int lowerQ3 = 0x7f110327;

    public static int lowerQ4 = 0x7f110362;

    public static int lowerQ5 = 0x7f110399;

    public static int lowerQ6 = 0x7f1103e4;

    public static int lowerQ7 = 0x7f110418;

    public static int lowerQ8 = 0x7f11044c;

    public static int lowerQ9 = 0x7f110480;

    public static int lowerQa = 0x7f1104cb;

    public static int lowerQb = 0x7f1104ff;

    public static int lowerQc = 0x7f110537;

    public static int lowerQd = 0x7f11056f;

    public static int lowerQe = 0x7f1105a7;

    public static int lowerQf = 0x7f1105df;

    public static int lowerQg = 0x7f110618;

    public static int lowerQh = 0x7f110651;

    public static int lowerR0 = 0x7f110047;

    public static int lowerR1 = 0x7f1100dc;

    public static int lowerR2 = 0x7f110110;

    public static int lowerR3 = 0x7f110328;

    public static int lowerR4 = 0x7f110363;

    public static int lowerR5 = 0x7f11039a;

    public static int lowerR6 = 0x7f1103e5;

    public static int lowerR7 = 0x7f110419;

    public static int lowerR8 = 0x7f11044d;

    public static int lowerR9 = 0x7f110481;

    public static int lowerRa = 0x7f1104cc;

    public static int lowerRb = 0x7f110500;

    public static int lowerRc = 0x7f110538;

    public static int lowerRd = 0x7f110570;

    public static int lowerRe = 0x7f1105a8;

    public static int lowerRf = 0x7f1105e0;

    public static int lowerRg = 0x7f110619;

    public static int lowerRh = 0x7f110652;

    public static int lowerS0 = 0x7f110048;

    public static int lowerS1 = 0x7f1100dd;

    public static int lowerS2 = 0x7f110111;

    public static int lowerS3 = 0x7f110329;

    public static int lowerS4 = 0x7f110364;

    /**
     * lowerS5 at 0x7f1103b2 is 24 above lowerR5 at 0x7f11039a. lowerS5 to lowerZ5 then run one
     * apart to 0x7f1103b9, just below upperA5 at 0x7f1103ba.
     */
    public static int lowerS5 = 0x7f1103b2;

    public static int lowerS6 = 0x7f1103e6;

    public static int lowerS7 = 0x7f11041a;

    public static int lowerS8 = 0x7f11044e;

    public static int lowerS9 = 0x7f110482;

    public static int lowerSa = 0x7f1104cd;

    public static int lowerSb = 0x7f110501;

    public static int lowerSc = 0x7f110539;

    public static int lowerSd = 0x7f110571;

    public static int lowerSe = 0x7f1105a9;

    public static int lowerSf = 0x7f1105e1;

    /**
     * lowerSg at 0x7f11061b is two above lowerRg at 0x7f110619. The run then climbs by one to
     * lowerZg at 0x7f110622, directly below upperAg.
     */
    public static int lowerSg = 0x7f11061b;

    public static int lowerSh = 0x7f110653;

    public static int lowerT0 = 0x7f110049;

    public static int lowerT1 = 0x7f1100de;

    public static int lowerT2 = 0x7f110112;

    public static int lowerT3 = 0x7f11032a;

    public static int lowerT4 = 0x7f110365;

    public static int lowerT5 = 0x7f1103b3;

    public static int lowerT6 = 0x7f1103e7;

    public static int lowerT7 = 0x7f11041b;

    public static int lowerT8 = 0x7f11044f;

    public static int lowerT9 = 0x7f110483;

    public static int lowerTa = 0x7f1104ce;

    public static int lowerTb = 0x7f110502;

    public static int lowerTc = 0x7f11053a;

    public static int lowerTd = 0x7f110572;

    public static int lowerTe = 0x7f1105aa;

    public static int lowerTf = 0x7f1105e2;

    public static int lowerTg = 0x7f11061c;

    public static int lowerTh = 0x7f110654;

    public static int lowerU0 = 0x7f11004a;

    public static int lowerU1 = 0x7f1100df;

    public static int lowerU2 = 0x7f110113;

    public static int lowerU3 = 0x7f11032b;

    public static int lowerU4 = 0x7f110366;

    public static int lowerU5 = 0x7f1103b4;

    public static int lowerU6 = 0x7f1103e8;

    public static int lowerU7 = 0x7f11041c;

    public static int lowerU8 = 0x7f110450;

    public static int lowerU9 = 0x7f110484;

    public static int lowerUa = 0x7f1104cf;

    public static int lowerUb = 0x7f110503;

    public static int lowerUc = 0x7f11053b;

    public static int lowerUd = 0x7f110573;

    public static int lowerUe = 0x7f1105ab;

    public static int lowerUf = 0x7f1105e3;

    public static int lowerUg = 0x7f11061d;

    public static int lowerUh = 0x7f110655;

    public static int lowerV0 = 0x7f11004b;

    public static int lowerV1 = 0x7f1100e0;

    public static int lowerV2 = 0x7f110114;

    public static int lowerV3 = 0x7f11032c;

    /**
     * lowerV4 at 0x7f110368 is two above lowerU4 at 0x7f110366. The run closes at lowerZ4,
     * 0x7f11036c, just below upperA4.
     */
    public static int lowerV4 = 0x7f110368;

    public static int lowerV5 = 0x7f1103b5;

    public static int lowerV6 = 0x7f1103e9;

    public static int lowerV7 = 0x7f11041d;

    public static int lowerV8 = 0x7f110451;

    public static int lowerV9 = 0x7f110485;

    public static int lowerVa = 0x7f1104d0;

    public static int lowerVb = 0x7f110504;

    public static int lowerVc = 0x7f11053c;

    public static int lowerVd = 0x7f110574;

    public static int lowerVe = 0x7f1105ac;

    public static int lowerVf = 0x7f1105e4;

    public static int lowerVg = 0x7f11061e;

    public static int lowerVh = 0x7f110656;

    public static int lowerW0 = 0x7f11004c;

    public static int lowerW1 = 0x7f1100e1;

    public static int lowerW2 = 0x7f110115;

    /**
     * lowerW3 at 0x7f11032e is two above lowerV3 at 0x7f11032c.
     */
    public static int lowerW3 = 0x7f11032e;

    public static int lowerW4 = 0x7f110369;

    public static int lowerW5 = 0x7f1103b6;

    public static int lowerW6 = 0x7f1103ea;

    public static int lowerW7 = 0x7f11041e;

    public static int lowerW8 = 0x7f110452;

    public static int lowerW9 = 0x7f110486;

    public static int lowerWa = 0x7f1104d1;

    public static int lowerWb = 0x7f110505;

    public static int lowerWc = 0x7f11053d;

    public static int lowerWd = 0x7f110575;

    public static int lowerWe = 0x7f1105ad;

    public static int lowerWf = 0x7f1105e5;

    public static int lowerWg = 0x7f11061f;

    public static int lowerWh = 0x7f110657;

    public static int lowerX0 = 0x7f11004d;

    public static int lowerX1 = 0x7f1100e2;

    public static int lowerX2 = 0x7f110116;

    public static int lowerX3 = 0x7f11032f;

    public static int lowerX4 = 0x7f11036a;

    public static int lowerX5 = 0x7f1103b7;

    public static int lowerX6 = 0x7f1103eb;

    public static int lowerX7 = 0x7f11041f;

    public static int lowerX8 = 0x7f110453;

    public static int lowerX9 = 0x7f110487;

    public static int lowerXa = 0x7f1104d2;

    public static int lowerXb = 0x7f110506;

    public static int lowerXc = 0x7f11053e;

    public static int lowerXd = 0x7f110576;

    public static int lowerXe = 0x7f1105ae;

    public static int lowerXf = 0x7f1105e6;

    public static int lowerXg = 0x7f110620;

    public static int lowerXh = 0x7f110658;

    public static int lowerY0 = 0x7f11004e;

    public static int lowerY1 = 0x7f1100e3;

    public static int lowerY2 = 0x7f110117;

    /**
     * lowerY3 at 0x7f110336 is seven above lowerX3 at 0x7f11032f, and lowerZ3 at 0x7f110337 then
     * sits directly below upperA3 at 0x7f110338.
     */
    public static int lowerY3 = 0x7f110336;

    public static int lowerY4 = 0x7f11036b;

    public static int lowerY5 = 0x7f1103b8;

    public static int lowerY6 = 0x7f1103ec;

    public static int lowerY7 = 0x7f110420;

    public static int lowerY8 = 0x7f110454;

    public static int lowerY9 = 0x7f110488;

    public static int lowerYa = 0x7f1104d3;

    public static int lowerYb = 0x7f110507;

    public static int lowerYc = 0x7f11053f;

    public static int lowerYd = 0x7f110577;

    public static int lowerYe = 0x7f1105af;

    public static int lowerYf = 0x7f1105e7;

    public static int lowerYg = 0x7f110621;

    public static int lowerYh = 0x7f110659;

    public static int lowerZ0 = 0x7f11004f;

    public static int lowerZ1 = 0x7f1100e4;

    public static int lowerZ2 = 0x7f110118;

    public static int lowerZ3 = 0x7f110337;

    public static int lowerZ4 = 0x7f11036c;

    public static int lowerZ5 = 0x7f1103b9;

    public static int lowerZ6 = 0x7f1103ed;

    public static int lowerZ7 = 0x7f110421;

    public static int lowerZ8 = 0x7f110455;

    public static int lowerZ9 = 0x7f110489;

    public static int lowerZa = 0x7f1104d4;

    public static int lowerZb = 0x7f110508;

    public static int lowerZc = 0x7f110540;

    public static int lowerZd = 0x7f110578;

    public static int lowerZe = 0x7f1105b0;

    public static int lowerZf = 0x7f1105e8;

    public static int lowerZg = 0x7f110622;

    /**
     * lowerZh at 0x7f11065a is the last literal declared, but it is not the largest: the six
     * uppercase h fields from upperAh to upperFh lie above it.
     */
    public static int lowerZh = 0x7f11065a;

    /**
     * From here the fields take their values from R.string instead of holding literals, so they
     * match whatever those fields hold when this class is initialized. The literals above stay
     * fixed regardless of R.string. Because initializers run in textual order, these reads happen
     * only after all 968 literals are assigned.
     */
    public static int hintPlaceDocument = R.string.hint_place_document;
    /**
     * Like every field here, this is a plain static int read by value. Code that stored
     * errorCameraPermission in a local or another field keeps that number even if the field is
     * later reassigned.
     */
    public static int errorCameraPermission = R.string.error_camera_permission;
    public static int errorCameraUnavailable = R.string.error_camera_unavailable;
    /**
     * These fields are neither final nor volatile. The Java memory model does not guarantee that a
     * reassignment on one thread is seen by reads on another without other synchronization. Values
     * set during class initialization, by contrast, are visible to every thread that later uses
     * the class.
     */
    public static int hintFlipDocument = R.string.hint_flip_document;
    public static int hintDocumentFound = R.string.hint_document_found;
    public static int labelTiltAngle = R.string.label_tilt_angle;
    /**
     * Reading any single field, even just hintDocumentTilted, initializes the whole class first.
     * The R.string fields behind every initializer from hintPlaceDocument to hintDeviceMoving are
     * therefore read once at that moment, not on each use.
     */
    public static int hintDocumentTilted = R.string.hint_document_tilted;
    public static int hintMoveCloser = R.string.hint_move_closer;
    public static int hintHoldStill = R.string.hint_hold_still;
    public static int hintManualCapture = R.string.hint_manual_capture;
    public static int hintProcessing = R.string.hint_processing;
    public static int hintNextPage = R.string.hint_next_page;
    /**
     * hintDeviceMoving is the last initializer. If reading an R.string field throws during class
     * initialization, the first access to ResourceIds fails with ExceptionInInitializerError and
     * later accesses with NoClassDefFoundError, leaving every field unreadable, the literals
     * included.
     */
    public static int hintDeviceMoving = R.string.hint_device_moving;

}
