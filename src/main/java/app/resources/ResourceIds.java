/*
 * Holds two kinds of fixed integer tables: 143 int arrays named styleable1 to styleable143, each
 * an ordered list of ids, and int constants whose value is a position inside one of those arrays.
 * A constant named styleableN_indexK holds K and is read together with styleableN, so an entry is
 * looked up as styleableN[styleableN_indexK]. The class has no methods, and all values are set
 * once, when the class initializes. Constants and arrays are tied to each other only by their
 * names, so any change to an array's order or length has to be matched by the constants for that
 * group.
 */
package app.resources;

/**
 * Groups of attribute ids, each followed by the positions of its attributes within the group.
 */
public final class ResourceIds {
   /**
    * In every constant here the value equals the number after "index". This one selects
    * styleable24[12], which is 2130968720. Each constant is a static final int set from a literal,
    * so it is a compile-time constant that Java copies into the class files of the code that reads
    * it. If a value changes, that code must be recompiled, or it keeps the old position.
    */
   public static final int styleable24_index12 = 12;
   /**
    * Selects styleable30[34], which is 2130969308. styleable30 has 42 entries, so the positions
    * from 0 to 41 are valid. Among the constants for this group, the largest is
    * styleable30_index41. The smallest is styleable30_index0.
    */
   public static final int styleable30_index34 = 34;
   /**
    * Selects styleable50[5], which is 2130969166. styleable50 holds 17 entries. Positions 0 to 12,
    * 15 and 16 have constants, and positions 13 and 14 have none. Code that needs one of those two
    * entries can only reach it with a literal position.
    */
   public static final int styleable50_index5 = 5;
   /**
    * Selects styleable79[4], which is 2130968854. styleable79 has 13 entries. Its constants cover
    * positions 0 to 7, 11 and 12.
    */
   public static final int styleable79_index4 = 4;
   /**
    * Selects styleable102[17], which is 2130969364. The same id also sits in styleable78, at
    * position 5, so a position belongs to one array and not to the id. Reading styleable78 with
    * this constant would return 2130969373 instead.
    */
   public static final int styleable102_index17 = 17;
   /**
    * Selects styleable115[9], which is 2130968662. styleable115 has 29 entries, but only 12 of its
    * positions have constants: 0, 3, 4, 7 to 11, 16, 17, 24 and 27.
    */
   public static final int styleable115_index9 = 9;
   /**
    * Selects styleable130[4], which is 2130970125. Every one of the 27 positions in styleable130
    * has a constant, from 0 to 26.
    */
   public static final int styleable130_index4 = 4;
   public static final int styleable133_index12 = 12;
   /**
    * Selects styleable133[66], which is 2130970074. styleable133 is 74 entries long, so its top
    * valid position is 73. Its constants cover 0 to 61 and 64 to 73.
    */
   public static final int styleable133_index66 = 66;
   public static final int styleable24_index13 = 13;
   public static final int styleable30_index35 = 35;
   public static final int styleable50_index6 = 6;
   /**
    * Selects styleable75[0], which is 16842964. The constants for different groups are declared
    * interleaved, not grouped by array. Because each value is a literal that stands alone, moving
    * declarations around changes no value.
    */
   public static final int styleable75_index0 = 0;
   public static final int styleable79_index5 = 5;
   public static final int styleable102_index18 = 18;
   public static final int styleable115_index10 = 10;
   public static final int styleable130_index5 = 5;
   public static final int styleable133_index13 = 13;
   public static final int styleable133_index67 = 67;
   public static final int styleable24_index14 = 14;
   public static final int styleable30_index36 = 36;
   public static final int styleable50_index7 = 7;
   public static final int styleable75_index1 = 1;
   public static final int styleable79_index6 = 6;
   public static final int styleable102_index19 = 19;
   public static final int styleable115_index11 = 11;
   public static final int styleable130_index6 = 6;
   public static final int styleable133_index14 = 14;
   public static final int styleable133_index68 = 68;
   public static final int styleable24_index15 = 15;
   public static final int styleable30_index37 = 37;
   public static final int styleable50_index8 = 8;
   public static final int styleable75_index2 = 2;
   public static final int styleable79_index7 = 7;
   public static final int styleable102_index20 = 20;
   public static final int styleable115_index16 = 16;
   public static final int styleable130_index7 = 7;
   public static final int styleable133_index15 = 15;
   public static final int styleable133_index69 = 69;
   public static final int styleable24_index16 = 16;
   public static final int styleable30_index39 = 39;
   public static final int styleable50_index9 = 9;
   public static final int styleable75_index3 = 3;
   /**
    * Selects styleable79[11], which is 2130970091. Positions 8 to 10 of styleable79 are
    * 2130969991, 2130969999 and 2130970082, and none of them has a constant.
    */
   public static final int styleable79_index11 = 11;
   public static final int styleable102_index21 = 21;
   public static final int styleable115_index17 = 17;
   public static final int styleable130_index8 = 8;
   public static final int styleable133_index16 = 16;
   public static final int styleable133_index70 = 70;
   public static final int styleable24_index17 = 17;
   public static final int styleable30_index40 = 40;
   public static final int styleable50_index10 = 10;
   public static final int styleable75_index4 = 4;
   public static final int styleable79_index12 = 12;
   public static final int styleable102_index22 = 22;
   public static final int styleable115_index24 = 24;
   public static final int styleable130_index9 = 9;
   public static final int styleable133_index17 = 17;
   public static final int styleable133_index71 = 71;
   /**
    * Selects the first entry of styleable20, which is 2130968658. All 27 positions of styleable20,
    * from 0 to 26, have a constant.
    */
   public static final int styleable20_index0 = 0;
   public static final int styleable24_index18 = 18;
   public static final int styleable30_index41 = 41;
   public static final int styleable50_index11 = 11;
   public static final int styleable75_index5 = 5;
   /**
    * Selects styleable99[0], which is 16843093. styleable99 has five entries, and positions 0 to 4
    * each have a constant.
    */
   public static final int styleable99_index0 = 0;
   public static final int styleable102_index23 = 23;
   public static final int styleable115_index27 = 27;
   public static final int styleable130_index10 = 10;
   public static final int styleable133_index18 = 18;
   public static final int styleable133_index72 = 72;
   public static final int styleable20_index1 = 1;
   public static final int styleable24_index19 = 19;
   public static final int styleable50_index12 = 12;
   public static final int styleable75_index6 = 6;
   /**
    * Selects styleable80[0], which is 16843015. styleable80 holds 11 entries. Its constants cover
    * positions 0 to 4 and 6 to 10, so position 5, which holds 2130968772, has no constant.
    */
   public static final int styleable80_index0 = 0;
   public static final int styleable99_index1 = 1;
   public static final int styleable102_index24 = 24;
   public static final int styleable130_index11 = 11;
   public static final int styleable133_index19 = 19;
   public static final int styleable133_index73 = 73;
   public static final int styleable20_index2 = 2;
   public static final int styleable24_index20 = 20;
   /**
    * Selects styleable31[0], which is 2130968850. Each of the seven positions in styleable31 has a
    * constant, from index0 to index6.
    */
   public static final int styleable31_index0 = 0;
   public static final int styleable50_index15 = 15;
   public static final int styleable75_index7 = 7;
   public static final int styleable80_index1 = 1;
   public static final int styleable99_index2 = 2;
   public static final int styleable102_index25 = 25;
   /**
    * Selects styleable116[0], which is 2130969032. styleable116 has ten entries, and each has a
    * constant. Its values climb by one, except for a step from 2130969036 to 2130969038 between
    * positions 4 and 5.
    */
   public static final int styleable116_index0 = 0;
   public static final int styleable130_index12 = 12;
   public static final int styleable133_index20 = 20;
   public static final int styleable20_index3 = 3;
   public static final int styleable24_index21 = 21;
   public static final int styleable31_index1 = 1;
   public static final int styleable50_index16 = 16;
   public static final int styleable75_index8 = 8;
   public static final int styleable80_index2 = 2;
   public static final int styleable99_index3 = 3;
   public static final int styleable102_index26 = 26;
   public static final int styleable116_index1 = 1;
   public static final int styleable130_index13 = 13;
   public static final int styleable133_index21 = 21;
   /**
    * Selects styleable134[0], which is 16842804. The same id is also the first entry of
    * styleable17, styleable18, styleable30, styleable87, styleable114, styleable115 and
    * styleable136. So index0 gives the same value in several groups, but only by coincidence of
    * content.
    */
   public static final int styleable134_index0 = 0;
   public static final int styleable20_index4 = 4;
   /**
    * Selects styleable24[23], which is 2130970005, the last entry, because styleable24 has 24
    * entries. A position of 24 would throw ArrayIndexOutOfBoundsException. Position 22, which
    * holds 2130969999, has no constant in this group.
    */
   public static final int styleable24_index23 = 23;
   public static final int styleable31_index2 = 2;
   public static final int styleable75_index9 = 9;
   public static final int styleable80_index3 = 3;
   public static final int styleable99_index4 = 4;
   public static final int styleable102_index27 = 27;
   public static final int styleable116_index2 = 2;
   public static final int styleable130_index14 = 14;
   public static final int styleable133_index22 = 22;
   public static final int styleable134_index1 = 1;
   public static final int styleable20_index5 = 5;
   public static final int styleable31_index3 = 3;
   /**
    * Selects the only entry of styleable51, which is 2130968709. That id is also styleable49[0],
    * so styleable51_index0 and styleable49_index0 both hold 0 and both read the same id.
    */
   public static final int styleable51_index0 = 0;
   public static final int styleable75_index10 = 10;
   public static final int styleable80_index4 = 4;
   public static final int styleable102_index28 = 28;
   public static final int styleable116_index3 = 3;
   public static final int styleable130_index15 = 15;
   public static final int styleable133_index23 = 23;
   public static final int styleable134_index2 = 2;
   public static final int styleable20_index6 = 6;
   public static final int styleable31_index4 = 4;
   public static final int styleable75_index11 = 11;
   public static final int styleable80_index6 = 6;
   /**
    * Selects styleable100[0], which is 2130968615. styleable100 has 16 entries, and each position
    * from 0 to 15 has a constant.
    */
   public static final int styleable100_index0 = 0;
   public static final int styleable102_index31 = 31;
   public static final int styleable116_index4 = 4;
   public static final int styleable130_index16 = 16;
   public static final int styleable133_index24 = 24;
   public static final int styleable20_index7 = 7;
   public static final int styleable31_index5 = 5;
   /**
    * Selects styleable52[0], which is 2130969371. styleable52 has two entries, and both have
    * constants.
    */
   public static final int styleable52_index0 = 0;
   public static final int styleable75_index12 = 12;
   public static final int styleable80_index7 = 7;
   public static final int styleable100_index1 = 1;
   public static final int styleable102_index32 = 32;
   public static final int styleable116_index5 = 5;
   public static final int styleable130_index17 = 17;
   public static final int styleable133_index25 = 25;
   public static final int styleable20_index8 = 8;
   /**
    * Selects styleable27[3], which is 2130968775. Of the 13 positions in styleable27, this is the
    * only one with a constant.
    */
   public static final int styleable27_index3 = 3;
   public static final int styleable31_index6 = 6;
   public static final int styleable52_index1 = 1;
   public static final int styleable75_index13 = 13;
   public static final int styleable80_index8 = 8;
   public static final int styleable100_index2 = 2;
   public static final int styleable102_index33 = 33;
   public static final int styleable116_index6 = 6;
   public static final int styleable130_index18 = 18;
   public static final int styleable133_index26 = 26;
   public static final int styleable20_index9 = 9;
   public static final int styleable75_index14 = 14;
   public static final int styleable80_index9 = 9;
   public static final int styleable100_index3 = 3;
   public static final int styleable102_index34 = 34;
   public static final int styleable116_index7 = 7;
   public static final int styleable130_index19 = 19;
   public static final int styleable133_index27 = 27;
   public static final int styleable20_index10 = 10;
   /**
    * Selects styleable28[0], which is 2130968782. styleable28 has 11 entries that climb by one,
    * from 2130968782 to 2130968792. Only position 0 has a constant.
    */
   public static final int styleable28_index0 = 0;
   public static final int styleable75_index15 = 15;
   public static final int styleable80_index10 = 10;
   public static final int styleable100_index4 = 4;
   public static final int styleable102_index35 = 35;
   public static final int styleable116_index8 = 8;
   public static final int styleable130_index20 = 20;
   public static final int styleable133_index28 = 28;
   public static final int styleable20_index11 = 11;
   /**
    * Selects styleable33[0], which is 2130968910. The two entries of styleable33 have constants
    * index0 and index1.
    */
   public static final int styleable33_index0 = 0;
   public static final int styleable75_index16 = 16;
   public static final int styleable100_index5 = 5;
   public static final int styleable116_index9 = 9;
   public static final int styleable130_index21 = 21;
   public static final int styleable133_index29 = 29;
   public static final int styleable20_index12 = 12;
   public static final int styleable33_index1 = 1;
   /**
    * Selects styleable55[0], which is 16843017. The three entries of styleable55 each have a
    * constant.
    */
   public static final int styleable55_index0 = 0;
   public static final int styleable75_index19 = 19;
   public static final int styleable100_index6 = 6;
   public static final int styleable130_index22 = 22;
   public static final int styleable133_index30 = 30;
   public static final int styleable20_index13 = 13;
   /**
    * Selects styleable30[0], which is 16842804. The next constant for this group is
    * styleable30_index1. There is no constant for position 2, which holds 16842904.
    */
   public static final int styleable30_index0 = 0;
   public static final int styleable55_index1 = 1;
   public static final int styleable75_index20 = 20;
   public static final int styleable100_index7 = 7;
   public static final int styleable130_index23 = 23;
   public static final int styleable133_index31 = 31;
   public static final int styleable20_index14 = 14;
   public static final int styleable30_index1 = 1;
   public static final int styleable34_index0 = 0;
   public static final int styleable55_index2 = 2;
   public static final int styleable75_index21 = 21;
   /**
    * Selects styleable83[0], which is 2130968772. styleable83[1] is 2130970327, the same id as
    * styleable128[0] and styleable80[10]. So reading it needs styleable83_index1,
    * styleable128_index0 or styleable80_index10, depending on which array is read.
    */
   public static final int styleable83_index0 = 0;
   public static final int styleable100_index8 = 8;
   /**
    * Selects styleable118[2], which is 16843840. The first five entries of styleable118 match the
    * first five of styleable24, so styleable118_index2 and styleable24_index2 read the same id.
    * From position 5 on, the two arrays differ. styleable118 has constants for positions 2 to 6
    * only.
    */
   public static final int styleable118_index2 = 2;
   public static final int styleable130_index24 = 24;
   public static final int styleable133_index32 = 32;
   public static final int styleable20_index15 = 15;
   public static final int styleable30_index3 = 3;
   public static final int styleable34_index1 = 1;
   public static final int styleable83_index1 = 1;
   public static final int styleable100_index9 = 9;
   public static final int styleable118_index3 = 3;
   public static final int styleable130_index25 = 25;
   public static final int styleable133_index33 = 33;
   public static final int styleable20_index16 = 16;
   public static final int styleable30_index4 = 4;
   public static final int styleable34_index2 = 2;
   public static final int styleable76_index0 = 0;
   public static final int styleable100_index10 = 10;
   public static final int styleable118_index4 = 4;
   public static final int styleable130_index26 = 26;
   public static final int styleable133_index34 = 34;
   public static final int styleable20_index17 = 17;
   public static final int styleable30_index5 = 5;
   public static final int styleable76_index1 = 1;
   /**
    * Selects styleable84[0], which is 2130969991. styleable84 holds only the pair 2130969991 and
    * 2130969999, and that pair also appears next to each other in many other arrays, at different
    * positions.
    */
   public static final int styleable84_index0 = 0;
   public static final int styleable100_index11 = 11;
   /**
    * Selects the single entry of styleable108, which is 2130969683. That id is also
    * styleable34[1].
    */
   public static final int styleable108_index0 = 0;
   public static final int styleable118_index5 = 5;
   public static final int styleable133_index35 = 35;
   public static final int styleable20_index18 = 18;
   public static final int styleable30_index6 = 6;
   public static final int styleable76_index2 = 2;
   public static final int styleable84_index1 = 1;
   public static final int styleable100_index12 = 12;
   public static final int styleable118_index6 = 6;
   /**
    * Selects styleable131[0], which is 16842901. styleable131 has 16 entries. Its constants cover
    * positions 0 to 10, 12 and 14.
    */
   public static final int styleable131_index0 = 0;
   public static final int styleable133_index36 = 36;
   public static final int styleable20_index19 = 19;
   public static final int styleable30_index7 = 7;
   public static final int styleable76_index3 = 3;
   public static final int styleable100_index13 = 13;
   public static final int styleable131_index1 = 1;
   public static final int styleable133_index37 = 37;
   public static final int styleable20_index20 = 20;
   public static final int styleable30_index8 = 8;
   public static final int styleable85_index0 = 0;
   public static final int styleable100_index14 = 14;
   public static final int styleable131_index2 = 2;
   public static final int styleable133_index38 = 38;
   public static final int styleable20_index21 = 21;
   public static final int styleable30_index9 = 9;
   /**
    * Selects styleable77[1], which is 2130968681. styleable77 has 11 entries. Position 0, which
    * holds 16843277, and position 6, which holds 2130969825, have no constants.
    */
   public static final int styleable77_index1 = 1;
   public static final int styleable85_index1 = 1;
   public static final int styleable100_index15 = 15;
   /**
    * Selects styleable111[0], which is 16842948. This is the only named position among the 12
    * entries of styleable111.
    */
   public static final int styleable111_index0 = 0;
   public static final int styleable131_index3 = 3;
   public static final int styleable133_index39 = 39;
   public static final int styleable20_index22 = 22;
   public static final int styleable30_index10 = 10;
   public static final int styleable77_index2 = 2;
   public static final int styleable85_index2 = 2;
   /**
    * Selects styleable121[0], which is 16843039. Each of the ten positions in styleable121 has a
    * constant, from 0 to 9.
    */
   public static final int styleable121_index0 = 0;
   public static final int styleable131_index4 = 4;
   public static final int styleable133_index40 = 40;
   public static final int styleable20_index23 = 23;
   public static final int styleable30_index11 = 11;
   public static final int styleable77_index3 = 3;
   public static final int styleable85_index3 = 3;
   /**
    * Selects styleable101[0], which is 2130969282. styleable101 has eight entries, and constants
    * cover positions 0 to 5. Its last two entries are 2130969991 and 2130969999.
    */
   public static final int styleable101_index0 = 0;
   /**
    * Selects the single entry of styleable112, which is 2130969341.
    */
   public static final int styleable112_index0 = 0;
   public static final int styleable121_index1 = 1;
   public static final int styleable131_index5 = 5;
   public static final int styleable133_index41 = 41;
   public static final int styleable20_index24 = 24;
   public static final int styleable30_index12 = 12;
   public static final int styleable77_index4 = 4;
   public static final int styleable85_index4 = 4;
   public static final int styleable101_index1 = 1;
   public static final int styleable121_index2 = 2;
   public static final int styleable131_index6 = 6;
   public static final int styleable133_index42 = 42;
   public static final int styleable20_index25 = 25;
   public static final int styleable30_index13 = 13;
   public static final int styleable77_index5 = 5;
   public static final int styleable85_index5 = 5;
   public static final int styleable101_index2 = 2;
   /**
    * Selects the single entry of styleable113, which is 2130968716.
    */
   public static final int styleable113_index0 = 0;
   public static final int styleable121_index3 = 3;
   public static final int styleable131_index7 = 7;
   public static final int styleable133_index43 = 43;
   public static final int styleable20_index26 = 26;
   public static final int styleable30_index14 = 14;
   public static final int styleable77_index7 = 7;
   public static final int styleable85_index6 = 6;
   public static final int styleable101_index3 = 3;
   public static final int styleable121_index4 = 4;
   public static final int styleable131_index8 = 8;
   public static final int styleable133_index44 = 44;
   public static final int styleable30_index15 = 15;
   public static final int styleable77_index8 = 8;
   public static final int styleable101_index4 = 4;
   /**
    * Selects styleable114[0], which is 16842804. Each of the 13 positions in styleable114 has a
    * constant, from 0 to 12.
    */
   public static final int styleable114_index0 = 0;
   public static final int styleable121_index5 = 5;
   public static final int styleable131_index9 = 9;
   public static final int styleable133_index45 = 45;
   public static final int styleable30_index16 = 16;
   public static final int styleable77_index9 = 9;
   /**
    * Selects styleable86[0], which is 16843958. styleable86 and styleable87 both have three
    * entries, and their positions 1 and 2 hold the same ids. Only position 0 differs between them.
    */
   public static final int styleable86_index0 = 0;
   public static final int styleable101_index5 = 5;
   public static final int styleable114_index1 = 1;
   public static final int styleable121_index6 = 6;
   public static final int styleable131_index10 = 10;
   public static final int styleable133_index46 = 46;
   public static final int styleable30_index17 = 17;
   public static final int styleable77_index10 = 10;
   public static final int styleable86_index1 = 1;
   public static final int styleable114_index2 = 2;
   public static final int styleable121_index7 = 7;
   public static final int styleable131_index12 = 12;
   public static final int styleable133_index47 = 47;
   /**
    * Selects styleable23[0], which is 16843072. styleable23 has five entries, and only positions 0
    * to 2 have constants.
    */
   public static final int styleable23_index0 = 0;
   public static final int styleable30_index18 = 18;
   public static final int styleable86_index2 = 2;
   public static final int styleable102_index1 = 1;
   public static final int styleable114_index3 = 3;
   public static final int styleable121_index8 = 8;
   public static final int styleable131_index14 = 14;
   public static final int styleable133_index48 = 48;
   /**
    * Selects styleable11[0], which is 16842964. All nine positions of styleable11 have constants,
    * from 0 to 8.
    */
   public static final int styleable11_index0 = 0;
   public static final int styleable23_index1 = 1;
   public static final int styleable30_index19 = 19;
   /**
    * Selects styleable48[0], which is 2130968925. styleable48 has seven entries. Every position
    * has a constant except 1, which holds 2130969146.
    */
   public static final int styleable48_index0 = 0;
   public static final int styleable78_index0 = 0;
   public static final int styleable102_index2 = 2;
   public static final int styleable114_index4 = 4;
   public static final int styleable121_index9 = 9;
   public static final int styleable133_index49 = 49;
   public static final int styleable11_index1 = 1;
   public static final int styleable23_index2 = 2;
   public static final int styleable30_index20 = 20;
   public static final int styleable48_index2 = 2;
   /**
    * Selects styleable72[0], which is 2130968674. The five entries of styleable72 each have a
    * constant.
    */
   public static final int styleable72_index0 = 0;
   public static final int styleable78_index1 = 1;
   /**
    * Selects styleable87[0], which is 16842804, the entry where styleable87 differs from
    * styleable86.
    */
   public static final int styleable87_index0 = 0;
   public static final int styleable102_index3 = 3;
   public static final int styleable114_index5 = 5;
   /**
    * Selects the single entry of styleable132, which is 2130970207.
    */
   public static final int styleable132_index0 = 0;
   public static final int styleable133_index50 = 50;
   public static final int styleable11_index2 = 2;
   public static final int styleable30_index21 = 21;
   public static final int styleable48_index3 = 3;
   public static final int styleable72_index1 = 1;
   public static final int styleable78_index2 = 2;
   public static final int styleable87_index1 = 1;
   public static final int styleable102_index4 = 4;
   public static final int styleable114_index6 = 6;
   public static final int styleable133_index51 = 51;
   public static final int styleable11_index3 = 3;
   public static final int styleable24_index0 = 0;
   public static final int styleable30_index22 = 22;
   public static final int styleable48_index4 = 4;
   public static final int styleable72_index2 = 2;
   public static final int styleable78_index3 = 3;
   public static final int styleable87_index2 = 2;
   public static final int styleable102_index5 = 5;
   public static final int styleable114_index7 = 7;
   /**
    * Selects styleable133[0], which is 16842766. The constants for styleable133 start here and run
    * without a break up to index61.
    */
   public static final int styleable133_index0 = 0;
   public static final int styleable133_index52 = 52;
   public static final int styleable11_index4 = 4;
   public static final int styleable24_index1 = 1;
   public static final int styleable30_index23 = 23;
   public static final int styleable48_index5 = 5;
   public static final int styleable72_index3 = 3;
   public static final int styleable78_index4 = 4;
   public static final int styleable102_index6 = 6;
   public static final int styleable114_index8 = 8;
   public static final int styleable133_index1 = 1;
   public static final int styleable133_index53 = 53;
   public static final int styleable11_index5 = 5;
   public static final int styleable24_index2 = 2;
   public static final int styleable30_index24 = 24;
   public static final int styleable48_index6 = 6;
   public static final int styleable72_index4 = 4;
   public static final int styleable78_index5 = 5;
   public static final int styleable102_index7 = 7;
   public static final int styleable114_index9 = 9;
   public static final int styleable133_index2 = 2;
   public static final int styleable133_index54 = 54;
   public static final int styleable11_index6 = 6;
   public static final int styleable24_index3 = 3;
   public static final int styleable30_index25 = 25;
   public static final int styleable78_index6 = 6;
   /**
    * Selects styleable89[0], which is 2130969520. styleable89 has five entries, and each has a
    * constant.
    */
   public static final int styleable89_index0 = 0;
   public static final int styleable102_index8 = 8;
   public static final int styleable114_index10 = 10;
   public static final int styleable133_index3 = 3;
   public static final int styleable133_index55 = 55;
   public static final int styleable11_index7 = 7;
   public static final int styleable24_index4 = 4;
   public static final int styleable30_index26 = 26;
   /**
    * Selects styleable49[0], which is 2130968709. Both entries of styleable49 have constants.
    */
   public static final int styleable49_index0 = 0;
   public static final int styleable78_index7 = 7;
   public static final int styleable89_index1 = 1;
   public static final int styleable102_index9 = 9;
   public static final int styleable114_index11 = 11;
   public static final int styleable133_index4 = 4;
   public static final int styleable133_index56 = 56;
   public static final int styleable11_index8 = 8;
   public static final int styleable24_index5 = 5;
   public static final int styleable30_index27 = 27;
   public static final int styleable49_index1 = 1;
   /**
    * Selects styleable74[0], which is 16843296. styleable74 has seven entries, and constants cover
    * all of them, from 0 to 6.
    */
   public static final int styleable74_index0 = 0;
   public static final int styleable78_index8 = 8;
   public static final int styleable89_index2 = 2;
   public static final int styleable102_index10 = 10;
   public static final int styleable114_index12 = 12;
   /**
    * Selects the single entry of styleable128, which is 2130970327.
    */
   public static final int styleable128_index0 = 0;
   public static final int styleable133_index5 = 5;
   public static final int styleable133_index57 = 57;
   public static final int styleable24_index6 = 6;
   public static final int styleable30_index28 = 28;
   public static final int styleable74_index1 = 1;
   public static final int styleable78_index9 = 9;
   public static final int styleable89_index3 = 3;
   public static final int styleable102_index11 = 11;
   public static final int styleable133_index6 = 6;
   public static final int styleable133_index58 = 58;
   public static final int styleable24_index7 = 7;
   public static final int styleable30_index29 = 29;
   public static final int styleable50_index0 = 0;
   public static final int styleable74_index2 = 2;
   public static final int styleable89_index4 = 4;
   public static final int styleable102_index12 = 12;
   public static final int styleable115_index0 = 0;
   public static final int styleable133_index7 = 7;
   public static final int styleable133_index59 = 59;
   /**
    * Selects styleable13[0], which is 2130969488. styleable13 has three entries that climb by one,
    * and each has a constant.
    */
   public static final int styleable13_index0 = 0;
   public static final int styleable24_index8 = 8;
   public static final int styleable30_index30 = 30;
   public static final int styleable50_index1 = 1;
   public static final int styleable74_index3 = 3;
   public static final int styleable79_index0 = 0;
   public static final int styleable102_index13 = 13;
   public static final int styleable115_index3 = 3;
   /**
    * Selects styleable130[0], which is 2130970121. The values of styleable130 climb by one up to
    * position 21, which holds 2130970142. They then skip to 2130970144 at position 22, so a value
    * cannot be worked out from its position past that point.
    */
   public static final int styleable130_index0 = 0;
   public static final int styleable133_index8 = 8;
   public static final int styleable133_index60 = 60;
   public static final int styleable13_index1 = 1;
   public static final int styleable24_index9 = 9;
   public static final int styleable30_index31 = 31;
   public static final int styleable50_index2 = 2;
   public static final int styleable74_index4 = 4;
   public static final int styleable79_index1 = 1;
   public static final int styleable102_index14 = 14;
   public static final int styleable115_index4 = 4;
   public static final int styleable130_index1 = 1;
   public static final int styleable133_index9 = 9;
   public static final int styleable133_index61 = 61;
   public static final int styleable13_index2 = 2;
   public static final int styleable24_index10 = 10;
   public static final int styleable30_index32 = 32;
   public static final int styleable50_index3 = 3;
   public static final int styleable74_index5 = 5;
   public static final int styleable79_index2 = 2;
   public static final int styleable102_index15 = 15;
   public static final int styleable115_index7 = 7;
   public static final int styleable130_index2 = 2;
   public static final int styleable133_index10 = 10;
   /**
    * Selects styleable133[64], which is 2130970072. Positions 62 and 63 hold 2130969991 and
    * 2130969999 and have no constants, so the named positions jump from 61 to 64.
    */
   public static final int styleable133_index64 = 64;
   public static final int styleable24_index11 = 11;
   public static final int styleable30_index33 = 33;
   public static final int styleable50_index4 = 4;
   public static final int styleable74_index6 = 6;
   public static final int styleable79_index3 = 3;
   public static final int styleable102_index16 = 16;
   public static final int styleable115_index8 = 8;
   public static final int styleable130_index3 = 3;
   public static final int styleable133_index11 = 11;
   /**
    * Selects styleable133[65], which is 2130970073. This is the last constant declared. The
    * declarations that follow are arrays.
    */
   public static final int styleable133_index65 = 65;
   /**
    * Unlike the int constants, these arrays are not compile-time constants. They are built when
    * the class initializes, and readers get the array object, not a copied value. final fixes only
    * the field's reference, so every reader shares the same array object and sees its elements.
    * styleable1 has 29 entries, and no constant names a position in it.
    */
   public static final int[] styleable1 = new int[]{2130968671, 2130968679, 2130968680, 2130969013, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018, 2130969060, 2130969089, 2130969091, 2130969146, 2130969284, 2130969292, 2130969301, 2130969302, 2130969306, 2130969332, 2130969360, 2130969519, 2130969817, 2130969895, 2130969917, 2130969918, 2130970100, 2130970104, 2130970264, 2130970280};
   /**
    * styleable2 and styleable3 each hold one id. styleable3's only id, 16843071, also sits at
    * position 0 of styleable27 and position 3 of styleable133.
    */
   public static final int[] styleable2 = new int[]{16842931};
   public static final int[] styleable3 = new int[]{16843071};
   /**
    * An array of length 0, so any position at all would throw ArrayIndexOutOfBoundsException. No
    * constant names a position in styleable4, and the same holds for styleable14.
    */
   public static final int[] styleable4 = new int[0];
   public static final int[] styleable5 = new int[]{2130968671, 2130968679, 2130968921, 2130969284, 2130970104, 2130970280};
   public static final int[] styleable6 = new int[]{2130969179, 2130969339};
   public static final int[] styleable7 = new int[]{16842994, 2130968764, 2130968767, 2130969508, 2130969509, 2130969812, 2130970024, 2130970045};
   /**
    * styleable8 and styleable124 hold the same six ids in the same order, but they are separate
    * array objects. So == between them is false, while Arrays.equals is true.
    */
   public static final int[] styleable8 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
   public static final int[] styleable9 = new int[]{16842960, 16843161};
   public static final int[] styleable10 = new int[]{16843161, 16843849, 16843850, 16843851};
   public static final int[] styleable11 = new int[]{16842964, 16843919, 16844096, 2130969146, 2130969180, 2130969495, 2130969496, 2130969497, 2130970089};
   public static final int[] styleable12 = new int[]{2130970080, 2130970081, 2130970085, 2130970086};
   public static final int[] styleable13 = new int[]{2130969488, 2130969489, 2130969490};
   public static final int[] styleable14 = new int[0];
   public static final int[] styleable15 = new int[]{16843033, 2130970069, 2130970261, 2130970262};
   public static final int[] styleable16 = new int[]{16843074, 2130970254, 2130970255, 2130970256};
   public static final int[] styleable17 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
   public static final int[] styleable18 = new int[]{16842804, 2130968663, 2130968664, 2130968665, 2130968666, 2130968667, 2130969121, 2130969122, 2130969123, 2130969125, 2130969127, 2130969128, 2130969129, 2130969130, 2130969150, 2130969217, 2130969255, 2130969265, 2130969391, 2130969500, 2130970155, 2130970212};
   /**
    * The longest array in the class. Its first two entries are below 2130968578, and the rest
    * climb from there. No constant names a position in styleable19, so it can only be read with
    * literal positions or by searching.
    */
   public static final int[] styleable19 = new int[]{16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968617, 2130968626, 2130968627, 2130968628, 2130968629, 2130968660, 2130968736, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968770, 2130968771, 2130968848, 2130968859, 2130968935, 2130968936, 2130968937, 2130968939, 2130968940, 2130968941, 2130968942, 2130968968, 2130968970, 2130968992, 2130969028, 2130969080, 2130969085, 2130969086, 2130969096, 2130969101, 2130969137, 2130969138, 2130969142, 2130969143, 2130969145, 2130969301, 2130969322, 2130969504, 2130969505, 2130969506, 2130969507, 2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969517, 2130969518, 2130969865, 2130969866, 2130969867, 2130969894, 2130969896, 2130969925, 2130969933, 2130969934, 2130969935, 2130969975, 2130969982, 2130969984, 2130969985, 2130970056, 2130970057, 2130970117, 2130970178, 2130970180, 2130970181, 2130970182, 2130970184, 2130970185, 2130970186, 2130970187, 2130970199, 2130970200, 2130970284, 2130970285, 2130970287, 2130970288, 2130970336, 2130970351, 2130970352, 2130970353, 2130970354, 2130970355, 2130970356, 2130970357, 2130970358, 2130970359, 2130970360};
   /**
    * Its 27 entries line up one for one with styleable20_index0 to styleable20_index26. Inserting
    * an id here would shift every later entry and make the constants for the positions after it
    * point one slot too early.
    */
   public static final int[] styleable20 = new int[]{2130968658, 2130968672, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130969303, 2130969304, 2130969390, 2130969705, 2130969710, 2130969828, 2130969830, 2130970333, 2130970334};
   public static final int[] styleable21 = new int[]{16843065, 2130969289, 2130969333, 2130969338, 2130969754, 2130970006, 2130970010, 2130970297, 2130970300, 2130970307};
   public static final int[] styleable22 = new int[]{2130968622, 2130968681, 2130969146, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969293, 2130969749, 2130969816, 2130969844, 2130969846, 2130969847, 2130969946};
   public static final int[] styleable23 = new int[]{16843072, 2130969001, 2130969354, 2130969991, 2130969999};
   /**
    * Ids ascend through styleable24's 24 entries. styleable24_index21 reads 2130969991,
    * styleable24_index23 reads 2130970005, and the unnamed position 22 holds 2130969999.
    */
   public static final int[] styleable24 = new int[]{16843039, 16843040, 16843840, 2130968681, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968717, 2130968718, 2130968719, 2130968720, 2130969274, 2130969642, 2130969643, 2130969644, 2130969844, 2130969846, 2130969847, 2130969851, 2130969991, 2130969999, 2130970005};
   public static final int[] styleable25 = new int[]{2130968636};
   public static final int[] styleable26 = new int[]{2130969924, 2130970003};
   public static final int[] styleable27 = new int[]{16843071, 16843072, 2130968774, 2130968775, 2130968776, 2130968778, 2130968779, 2130968780, 2130969019, 2130969020, 2130969022, 2130969023, 2130969025};
   public static final int[] styleable28 = new int[]{2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792};
   public static final int[] styleable29 = new int[]{16843016, 2130968845, 2130968846, 2130968847};
   /**
    * styleable30 holds 42 ids, and the group's constants stop at index41. Appending an id at the
    * end leaves every existing position unchanged, but it would have no constant until one is
    * declared.
    */
   public static final int[] styleable30 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968851, 2130968852, 2130968856, 2130968857, 2130968860, 2130968861, 2130968862, 2130968864, 2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968875, 2130968876, 2130968877, 2130968879, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130969166, 2130969290, 2130969308, 2130969313, 2130969952, 2130969991, 2130969999, 2130970018, 2130970201, 2130970219};
   public static final int[] styleable31 = new int[]{2130968850, 2130968871, 2130968872, 2130968873, 2130969986, 2130970046, 2130970048};
   public static final int[] styleable32 = new int[]{2130969334, 2130969336, 2130969337};
   public static final int[] styleable33 = new int[]{2130968910, 2130968913};
   public static final int[] styleable34 = new int[]{2130968911, 2130969683, 2130969988};
   public static final int[] styleable35 = new int[]{2130968926, 2130968927, 2130968928, 2130969026, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969200, 2130969267, 2130969709, 2130969963, 2130969965, 2130970090, 2130970264, 2130970266, 2130970268, 2130970275, 2130970279, 2130970283};
   public static final int[] styleable36 = new int[]{2130969403, 2130969404};
   public static final int[] styleable37 = new int[]{16843173, 16843551, 16844359, 2130968637, 2130969386};
   public static final int[] styleable38 = new int[]{16843015, 2130968761, 2130968772, 2130968773};
   public static final int[] styleable39 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968643, 2130968647, 2130968706, 2130968707, 2130968708, 2130968842, 2130969008, 2130969009, 2130969119, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969277, 2130969405, 2130969406, 2130969407, 2130969408, 2130969409, 2130969410, 2130969411, 2130969412, 2130969413, 2130969414, 2130969415, 2130969416, 2130969417, 2130969418, 2130969419, 2130969420, 2130969421, 2130969422, 2130969423, 2130969424, 2130969425, 2130969426, 2130969427, 2130969428, 2130969429, 2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969445, 2130969446, 2130969447, 2130969448, 2130969449, 2130969450, 2130969452, 2130969453, 2130969457, 2130969458, 2130969459, 2130969460, 2130969461, 2130969462, 2130969463, 2130969469, 2130969494, 2130969806, 2130969807, 2130969873, 2130969883, 2130969892, 2130969919, 2130969920, 2130969921, 2130970310, 2130970312, 2130970314, 2130970341};
   public static final int[] styleable40 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968706, 2130968707, 2130968708, 2130968842, 2130968902, 2130968903, 2130968904, 2130968905, 2130968906, 2130969005, 2130969008, 2130969009, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969277, 2130969394, 2130969405, 2130969406, 2130969407, 2130969408, 2130969409, 2130969410, 2130969411, 2130969412, 2130969413, 2130969414, 2130969415, 2130969416, 2130969417, 2130969418, 2130969419, 2130969420, 2130969421, 2130969422, 2130969423, 2130969424, 2130969425, 2130969426, 2130969427, 2130969428, 2130969429, 2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969445, 2130969446, 2130969447, 2130969448, 2130969449, 2130969450, 2130969452, 2130969453, 2130969457, 2130969458, 2130969459, 2130969460, 2130969461, 2130969462, 2130969463, 2130969469, 2130969486, 2130969494};
   public static final int[] styleable41 = new int[]{2130969011, 2130969888};
   public static final int[] styleable42 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968643, 2130968647, 2130968706, 2130968707, 2130968708, 2130968842, 2130969004, 2130969008, 2130969009, 2130969078, 2130969119, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969277, 2130969405, 2130969406, 2130969407, 2130969408, 2130969409, 2130969410, 2130969411, 2130969412, 2130969413, 2130969414, 2130969415, 2130969416, 2130969417, 2130969418, 2130969419, 2130969420, 2130969421, 2130969422, 2130969424, 2130969425, 2130969426, 2130969427, 2130969428, 2130969429, 2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969445, 2130969447, 2130969448, 2130969449, 2130969450, 2130969452, 2130969453, 2130969457, 2130969458, 2130969459, 2130969460, 2130969461, 2130969462, 2130969463, 2130969469, 2130969494, 2130969806, 2130969807, 2130969873, 2130969883, 2130969892, 2130969921, 2130970312, 2130970314};
   public static final int[] styleable43 = new int[]{2130969385, 2130970088};
   public static final int[] styleable44 = new int[]{16842931, 2130969398, 2130969399, 2130969401, 2130969451, 2130969467, 2130969468};
   public static final int[] styleable45 = new int[]{2130968657, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969061, 2130969062, 2130969063, 2130969751};
   public static final int[] styleable46 = new int[]{2130968654, 2130968655, 2130968702, 2130968934, 2130969126, 2130969273, 2130970055, 2130970231};
   public static final int[] styleable47 = new int[]{2130969146};
   public static final int[] styleable48 = new int[]{2130968925, 2130969146, 2130969191, 2130969192, 2130969290, 2130970018, 2130970036};
   public static final int[] styleable49 = new int[]{2130968709, 2130968710};
   /**
    * Entries 13 and 14 of styleable50 are the ids 2130969991 and 2130969999. These are the two
    * positions of this array that no constant names.
    */
   public static final int[] styleable50 = new int[]{16842766, 2130968681, 2130968682, 2130968735, 2130969146, 2130969166, 2130969208, 2130969209, 2130969290, 2130969305, 2130969707, 2130969914, 2130969952, 2130969991, 2130969999, 2130970018, 2130970325};
   public static final int[] styleable51 = new int[]{2130968709};
   public static final int[] styleable52 = new int[]{2130969371, 2130969501};
   public static final int[] styleable53 = new int[]{2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262};
   public static final int[] styleable54 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969254, 2130969264, 2130969265, 2130969266, 2130970319};
   public static final int[] styleable55 = new int[]{16843017, 16843264, 2130969269};
   public static final int[] styleable56 = new int[]{16842755, 16842960, 16842961};
   public static final int[] styleable57 = new int[]{16842755, 16842961};
   public static final int[] styleable58 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
   public static final int[] styleable59 = new int[]{16843173, 16844052};
   public static final int[] styleable60 = new int[]{2130968640, 2130968727, 2130968754, 2130969027, 2130969049, 2130969323, 2130969324, 2130969325, 2130969327, 2130969842, 2130969954, 2130969957, 2130969960, 2130970343};
   public static final int[] styleable61 = new int[]{2130969642, 2130969643, 2130969644, 2130969844, 2130969846, 2130969847, 2130969849, 2130969851};
   public static final int[] styleable62 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969053, 2130969271, 2130969806, 2130969808, 2130970310, 2130970312, 2130970314};
   public static final int[] styleable63 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969053, 2130969271, 2130969806, 2130969808, 2130970312, 2130970314, 2130970345, 2130970346, 2130970347, 2130970348, 2130970349};
   public static final int[] styleable64 = new int[]{2130969053, 2130969119, 2130969271, 2130969383, 2130969808, 2130969873, 2130969876, 2130969877, 2130969878, 2130969879, 2130970049, 2130970312};
   public static final int[] styleable65 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969053, 2130969271, 2130969806, 2130969808, 2130970312, 2130970314, 2130970344, 2130970345, 2130970346, 2130970347, 2130970348};
   public static final int[] styleable66 = new int[]{2130969271, 2130969808, 2130969809, 2130969810, 2130969831, 2130969833, 2130969834, 2130970316, 2130970317, 2130970318, 2130970338, 2130970339, 2130970340};
   public static final int[] styleable67 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968706, 2130968707, 2130968708, 2130968842, 2130969008, 2130969009, 2130969277, 2130969405, 2130969406, 2130969407, 2130969408, 2130969409, 2130969410, 2130969411, 2130969412, 2130969413, 2130969414, 2130969415, 2130969416, 2130969417, 2130969418, 2130969419, 2130969420, 2130969421, 2130969422, 2130969423, 2130969424, 2130969425, 2130969426, 2130969427, 2130969428, 2130969429, 2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969445, 2130969446, 2130969447, 2130969448, 2130969449, 2130969450, 2130969452, 2130969453, 2130969457, 2130969458, 2130969459, 2130969460, 2130969461, 2130969462, 2130969463, 2130969469, 2130969494, 2130969706, 2130969713, 2130969753, 2130969758};
   public static final int[] styleable68 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130969091, 2130969099, 2130969731, 2130970016};
   public static final int[] styleable69 = new int[]{16842931, 16842996, 16842997, 16843137};
   public static final int[] styleable70 = new int[]{2130969331, 2130969335, 2130970306};
   public static final int[] styleable71 = new int[]{16843436, 16843437};
   public static final int[] styleable72 = new int[]{2130968674, 2130968675, 2130968676, 2130968677, 2130968681};
   public static final int[] styleable73 = new int[]{2130969655, 2130969656, 2130969657, 2130969658, 2130969659, 2130969660};
   public static final int[] styleable74 = new int[]{16843296, 16843916, 2130969136, 2130970040, 2130970041, 2130970042, 2130970043};
   /**
    * styleable75's 22 entries match the constant positions 0 to 16 and 19 to 21. Positions 17 and
    * 18 hold 2130969991 and 2130969999.
    */
   public static final int[] styleable75 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968681, 2130968682, 2130969037, 2130969146, 2130969306, 2130969309, 2130969310, 2130969311, 2130969314, 2130969315, 2130969952, 2130969991, 2130969999, 2130970091, 2130970092, 2130970282};
   public static final int[] styleable76 = new int[]{16842766, 2130968849, 2130969986, 2130970048};
   public static final int[] styleable77 = new int[]{16843277, 2130968681, 2130969064, 2130969065, 2130969066, 2130969067, 2130969825, 2130969927, 2130970361, 2130970362, 2130970363};
   public static final int[] styleable78 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969352, 2130969364, 2130969365, 2130969372, 2130969373, 2130969378};
   /**
    * styleable79 has 13 entries. Its positions 8 and 9 hold the same pair of ids, 2130969991 and
    * 2130969999, that recurs across many arrays here.
    */
   public static final int[] styleable79 = new int[]{16843237, 2130968777, 2130968851, 2130968853, 2130968854, 2130968855, 2130968856, 2130969952, 2130969991, 2130969999, 2130970082, 2130970091, 2130970092};
   public static final int[] styleable80 = new int[]{16843015, 2130968761, 2130968763, 2130968765, 2130968766, 2130968772, 2130968841, 2130968858, 2130969169, 2130969176, 2130970327};
   public static final int[] styleable81 = new int[]{2130970083, 2130970084};
   public static final int[] styleable82 = new int[]{2130969092, 2130969097, 2130969098, 2130969100, 2130969392};
   public static final int[] styleable83 = new int[]{2130968772, 2130970327};
   /**
    * styleable84 consists of just the pair that appears inside styleable24, styleable30,
    * styleable50, styleable75, styleable133 and others. In each of those, the pair sits at a
    * position of its own.
    */
   public static final int[] styleable84 = new int[]{2130969991, 2130969999};
   public static final int[] styleable85 = new int[]{2130970237, 2130970238, 2130970239, 2130970240, 2130970301, 2130970302, 2130970303};
   public static final int[] styleable86 = new int[]{16843958, 16844159, 2130969500};
   public static final int[] styleable87 = new int[]{16842804, 16844159, 2130969500};
   public static final int[] styleable88 = new int[]{2130968681, 2130968912, 2130969384};
   public static final int[] styleable89 = new int[]{2130969520, 2130969522, 2130969816, 2130970101, 2130970265};
   public static final int[] styleable90 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
   public static final int[] styleable91 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968639, 2130969012, 2130969314, 2130969315, 2130969829, 2130970007, 2130970290};
   public static final int[] styleable92 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969912, 2130970093};
   public static final int[] styleable93 = new int[]{2130969759, 2130969760, 2130969761, 2130969762, 2130969763, 2130969764};
   public static final int[] styleable94 = new int[]{2130968643, 2130968647, 2130969119, 2130969805, 2130969807, 2130969873, 2130969919, 2130969920, 2130969921, 2130970312};
   public static final int[] styleable95 = new int[]{2130969832, 2130969835};
   public static final int[] styleable96 = new int[]{2130968652, 2130969050, 2130969394, 2130969766, 2130969806, 2130970020};
   public static final int[] styleable97 = new int[]{2130969068, 2130969395};
   public static final int[] styleable98 = new int[]{2130970151, 2130970152, 2130970153};
   public static final int[] styleable99 = new int[]{16843093, 16843097, 16843173, 2130969641, 2130969991};
   /**
    * styleable100's 16 entries each have a constant. For example, styleable100_index13 reads
    * 2130969378, an id that also sits at styleable102[26] and styleable78[9].
    */
   public static final int[] styleable100 = new int[]{2130968615, 2130968681, 2130969146, 2130969350, 2130969351, 2130969356, 2130969357, 2130969361, 2130969362, 2130969363, 2130969375, 2130969376, 2130969377, 2130969378, 2130969389, 2130969748};
   public static final int[] styleable101 = new int[]{2130969282, 2130969359, 2130969750, 2130969844, 2130969849, 2130969851, 2130969991, 2130969999};
   /**
    * styleable102 holds 36 ids. Position 0, which holds 16842931, has no constant. Position 29 is
    * 2130969991 and position 30 is 2130969999, and neither has a constant.
    */
   public static final int[] styleable102 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968738, 2130969097, 2130969098, 2130969132, 2130969146, 2130969282, 2130969351, 2130969353, 2130969355, 2130969356, 2130969357, 2130969358, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969374, 2130969376, 2130969378, 2130969379, 2130969748, 2130969991, 2130969999, 2130970095, 2130970096, 2130970097, 2130970098, 2130970291};
   public static final int[] styleable103 = new int[]{2130968909, 2130970150};
   public static final int[] styleable104 = new int[]{2130968659, 2130969116, 2130969117, 2130969118, 2130969499, 2130969702, 2130969712, 2130969811, 2130969823, 2130969837, 2130969953, 2130970063, 2130970064, 2130970065, 2130970066, 2130970067, 2130970292, 2130970293, 2130970294};
   public static final int[] styleable105 = new int[]{16843126, 16843465, 2130969841};
   public static final int[] styleable106 = new int[]{2130970079};
   public static final int[] styleable107 = new int[]{16842972, 16843551, 2130969439, 2130969806, 2130970341};
   public static final int[] styleable108 = new int[]{2130969683};
   public static final int[] styleable109 = new int[]{2130969755, 2130970332};
   public static final int[] styleable110 = new int[]{2130969843, 2130969850};
   public static final int[] styleable111 = new int[]{16842948, 16842987, 16842993, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969396, 2130969950, 2130970054, 2130970070};
   public static final int[] styleable112 = new int[]{2130969341};
   public static final int[] styleable113 = new int[]{2130968716};
   public static final int[] styleable114 = new int[]{16842804, 16843087, 16843088, 2130968681, 2130969069, 2130969071, 2130969146, 2130969268, 2130969291, 2130969816, 2130970091, 2130970092, 2130970263};
   /**
    * styleable115's 29 entries ascend from 16842804 to 2130970342. Its constants stop at index27,
    * so the last entry is reached only through a literal position, 28.
    */
   public static final int[] styleable115 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968644, 2130968645, 2130968662, 2130968670, 2130968681, 2130968914, 2130969000, 2130969070, 2130969275, 2130969282, 2130969291, 2130969316, 2130969393, 2130969922, 2130969923, 2130969972, 2130969973, 2130969974, 2130970099, 2130970108, 2130970326, 2130970342};
   public static final int[] styleable116 = new int[]{2130969032, 2130969033, 2130969034, 2130969035, 2130969036, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042};
   public static final int[] styleable117 = new int[]{2130969019, 2130969020, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025, 2130969991, 2130969999, 2130970091, 2130970092};
   public static final int[] styleable118 = new int[]{16843039, 16843040, 16843840, 2130968681, 2130968711, 2130969031, 2130969991, 2130969999};
   public static final int[] styleable119 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969278, 2130969279, 2130969387, 2130969388, 2130969757, 2130970232, 2130970235, 2130970236, 2130970241, 2130970242, 2130970243, 2130970247, 2130970248, 2130970249, 2130970250, 2130970251, 2130970257, 2130970258, 2130970259, 2130970297, 2130970298, 2130970299, 2130970304, 2130970305, 2130970306};
   public static final int[] styleable120 = new int[]{2130970051, 2130970052, 2130970053};
   public static final int[] styleable121 = new int[]{16843039, 2130968612, 2130968648, 2130968678, 2130968681, 2130968682, 2130969146, 2130969703, 2130969991, 2130969999};
   public static final int[] styleable122 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969895};
   public static final int[] styleable123 = new int[]{16842960, 2130969010};
   /**
    * Element for element the same as styleable8. An edit to the contents of one array leaves the
    * other unchanged, because the two are separate objects.
    */
   public static final int[] styleable124 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
   public static final int[] styleable125 = new int[]{16843161};
   public static final int[] styleable126 = new int[]{2130969072};
   public static final int[] styleable127 = new int[]{16843044, 16843045, 16843074, 2130970023, 2130970062, 2130970113, 2130970114, 2130970118, 2130970244, 2130970245, 2130970246, 2130970296, 2130970308, 2130970309};
   public static final int[] styleable128 = new int[]{2130970327};
   public static final int[] styleable129 = new int[]{16842754, 16842994, 16843087};
   /**
    * styleable130 has 27 entries, matched by styleable130_index0 to styleable130_index26.
    * styleable130_index25 reads 2130970148.
    */
   public static final int[] styleable130 = new int[]{2130970121, 2130970122, 2130970123, 2130970124, 2130970125, 2130970126, 2130970127, 2130970128, 2130970129, 2130970130, 2130970131, 2130970132, 2130970133, 2130970134, 2130970135, 2130970136, 2130970137, 2130970138, 2130970139, 2130970140, 2130970141, 2130970142, 2130970144, 2130970145, 2130970147, 2130970148, 2130970149};
   public static final int[] styleable131 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969255, 2130969265, 2130970155, 2130970212};
   public static final int[] styleable132 = new int[]{2130970207};
   /**
    * styleable133 has 74 entries, which makes it the largest array to which constants point.
    * styleable133_index73 reads its last entry, 2130970107.
    */
   public static final int[] styleable133 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968743, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969051, 2130969052, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969177, 2130969178, 2130969181, 2130969285, 2130969286, 2130969287, 2130969288, 2130969297, 2130969298, 2130969299, 2130969300, 2130969868, 2130969869, 2130969870, 2130969871, 2130969872, 2130969885, 2130969886, 2130969887, 2130969909, 2130969910, 2130969911, 2130969991, 2130969999, 2130970072, 2130970073, 2130970074, 2130970075, 2130970076, 2130970077, 2130970078, 2130970105, 2130970106, 2130970107};
   /**
    * styleable134 has three entries, and styleable134_index0 to index2 cover them. Its first
    * entry, 16842804, is shared with the start of several other arrays.
    */
   public static final int[] styleable134 = new int[]{16842804, 2130969164, 2130969165};
   public static final int[] styleable135 = new int[]{16842927, 16843072, 2130968762, 2130968922, 2130968923, 2130969013, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018, 2130969519, 2130969521, 2130969704, 2130969748, 2130969814, 2130969815, 2130969895, 2130970100, 2130970102, 2130970103, 2130970264, 2130970269, 2130970270, 2130970271, 2130970272, 2130970273, 2130970274, 2130970277, 2130970278};
   public static final int[] styleable136 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968681, 2130970017};
   public static final int[] styleable137 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130970310};
   public static final int[] styleable138 = new int[]{16842960, 2130968668, 2130969006, 2130969007, 2130969140, 2130969395, 2130969803, 2130969873, 2130970071, 2130970311, 2130970313};
   public static final int[] styleable139 = new int[]{2130969010, 2130969942, 2130969943, 2130969944, 2130969945};
   public static final int[] styleable140 = new int[]{16842752, 16842970, 2130969845, 2130969848, 2130970226};
   public static final int[] styleable141 = new int[]{16842964, 2130968681, 2130968682};
   public static final int[] styleable142 = new int[]{16842948};
   /**
    * The last array of the class, with three ids. No constant names a position in styleable143.
    */
   public static final int[] styleable143 = new int[]{16842960, 16842994, 16842995};
}
