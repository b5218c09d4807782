/*
 * Turns a user name and password into a string of ASCII decimal digits that depends on six Mac
 * entries and six random offsets, and turns such a string back into the two texts. encode and
 * decode build the same identity table and the same fixed TableY. Each rotates copies of them into
 * three X/Y table pairs, shifting each copy by a Mac entry plus a random offset. encode walks each
 * character code forward through the three pairs, and decode walks the pairs in reverse. encode
 * writes each resulting index as three digits, then appends the six random offsets as three digits
 * each, so decode can rebuild the same rotations from the tail of the code. The static mMac10
 * array is overwritten by every call, and decode gets the texts back only when it is given the
 * same six Mac values that encode used.
 */
package com.teltario.remotelink;

import java.util.Random;

/**
 * Has only static members, so callers use it without an instance. The fixed tables and every
 * working buffer are rebuilt as locals on each call.
 */
public class LogonPswEncoder {

	/* Table HxH calculate length */
	public static final int TABLE_LENGTH = 256;
	/* Password Define length */
	public static final int DEFINE_PSW_LENGTH = 128;
	/* User Name + Password calculate length */
	public static final int USER_LENGTH = 100;
	/* Encode calculate length + Rand calculate information */
	public static final int ENCODE_L_LENGTH = 702;
	/* The number of bytes of Mac address */
	public static final int MAC_ADDRESS_LEN = 6;
	/* [Just Save ASCII code]Mac address or other like ID use in algorithm */
	static private int[] mMac10 = new int[MAC_ADDRESS_LEN];
	static private int mMac10Len = 0;

	/* Transfer char to int */
	static private void unCharToInt(char address[], int intaddress[]) {
		// Copies the UTF-16 code of each char into the matching int slot. intaddress must be at
		// least as long as address, or the loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < address.length; i++) {
			intaddress[i] = (int) address[i];
		}
		return;
	}

	/* Encode ID and Password from App */
	public static byte[] encode(int Mac[], String userName, String password) {
		// Counts the digit bytes written so far into sENCODE. It is the write position for every
		// index and random offset appended below.
		int nEncodeLength = 0;

		// The six offsets drawn from this generator change the output on every call, even for the
		// same inputs. decode does not need the generator, because the offsets travel in the last
		// 18 bytes of the result.
		Random rand = new Random();
		mMac10Len = 0;
		// Mac must have at least six entries. Only the first six are copied, and each one feeds
		// one of the six table rotations below.
		for (int i = 0; i < mMac10.length; i++) {
			mMac10[i] = Mac[i];
		}

		// 702 bytes is 3 digits for each of 128 password slots plus 100 user-name slots (684
		// bytes), plus 18 digits for the six random offsets. Bytes after the written digits stay
		// zero, and decode uses the first zero byte to find where the code ends.
		byte[] sENCODE = new byte[ENCODE_L_LENGTH];
		for (int i = 0; i < sENCODE.length; i++) {
			sENCODE[i] = 0;
		}

		/* Need Encode password */
		int[] nPassword = new int[ENCODE_L_LENGTH];
		// Zeroing here matters: password slots past the end of the password stay 0. These zeros
		// later become the separator that decode uses to tell the password from the user name.
		for (int i = 0; i < nPassword.length; i++) {
			nPassword[i] = 0;
		}

		int nPasswordLength = 0;

		/* Run Calculate Table initial */
		for (int i = 0; i < password.length(); i++) {
			// Each code is later used as an index into Table1X, which has 256 entries. Characters
			// above 255 therefore throw ArrayIndexOutOfBoundsException. The password must fit
			// before index 128, where the user name starts.
			nPassword[i] = (int) password.charAt(i);
		}

		// The user name always starts at slot 128, whatever the password length. For example,
		// password "pw" and user name "ab" fill slots 0 and 1, leave slots 2 to 127 as zero, and
		// put the name in slots 128 and 129, so nPasswordLength becomes 130.
		nPasswordLength = DEFINE_PSW_LENGTH;
		/* ID Check */
		for (int i = 0; i < userName.length(); i++) {
			// Up to 100 characters fit, since 128 + 100 = 228 slots, and 228 times 3 digits plus
			// 18 fills the 702-byte buffer exactly. A longer name makes the digit writes run past
			// the end of sENCODE.
			nPassword[nPasswordLength] = (int) userName.charAt(i);
			nPasswordLength++;
		}

		/* Run Algorithm Initial Table */
		int TableX[] = new int[TABLE_LENGTH];
		/* X - substitution */
		TableX[1] = 1;
		// Index 0 keeps the default 0, so TableX[k] equals k for every k from 0 to 255. Its
		// rotated copies therefore hold each value exactly once, which lets decode's searches of
		// Table1X, Table2X and Table3X find a single match.
		TableX[2] = 2;
		TableX[3] = 3;
		TableX[4] = 4;
		TableX[5] = 5;
		TableX[6] = 6;
		TableX[7] = 7;
		TableX[8] = 8;
		TableX[9] = 9;
		TableX[10] = 10;
		TableX[11] = 11;
		TableX[12] = 12;
		TableX[13] = 13;
		TableX[14] = 14;
		TableX[15] = 15;
		TableX[16] = 16;
		TableX[17] = 17;
		TableX[18] = 18;
		TableX[19] = 19;
		TableX[20] = 20;
		TableX[21] = 21;
		TableX[22] = 22;
		TableX[23] = 23;
		TableX[24] = 24;
		TableX[25] = 25;
		TableX[26] = 26;
		TableX[27] = 27;
		TableX[28] = 28;
		TableX[29] = 29;
		TableX[30] = 30;
		TableX[31] = 31;
		TableX[32] = 32;
		TableX[33] = 33;
		TableX[34] = 34;
		TableX[35] = 35;
		TableX[36] = 36;
		TableX[37] = 37;
		TableX[38] = 38;
		TableX[39] = 39;
		TableX[40] = 40;
		TableX[41] = 41;
		TableX[42] = 42;
		TableX[43] = 43;
		TableX[44] = 44;
		TableX[45] = 45;
		TableX[46] = 46;
		TableX[47] = 47;
		TableX[48] = 48;
		TableX[49] = 49;
		TableX[50] = 50;
		TableX[51] = 51;
		TableX[52] = 52;
		TableX[53] = 53;
		TableX[54] = 54;
		TableX[55] = 55;
		TableX[56] = 56;
		TableX[57] = 57;
		TableX[58] = 58;
		TableX[59] = 59;
		TableX[60] = 60;
		TableX[61] = 61;
		TableX[62] = 62;
		TableX[63] = 63;
		TableX[64] = 64;
		TableX[65] = 65;
		TableX[66] = 66;
		TableX[67] = 67;
		TableX[68] = 68;
		TableX[69] = 69;
		TableX[70] = 70;
		TableX[71] = 71;
		TableX[72] = 72;
		TableX[73] = 73;
		TableX[74] = 74;
		TableX[75] = 75;
		TableX[76] = 76;
		TableX[77] = 77;
		TableX[78] = 78;
		TableX[79] = 79;
		TableX[80] = 80;
		TableX[81] = 81;
		TableX[82] = 82;
		TableX[83] = 83;
		TableX[84] = 84;
		TableX[85] = 85;
		TableX[86] = 86;
		TableX[87] = 87;
		TableX[88] = 88;
		TableX[89] = 89;
		TableX[90] = 90;
		TableX[91] = 91;
		TableX[92] = 92;
		TableX[93] = 93;
		TableX[94] = 94;
		TableX[95] = 95;
		TableX[96] = 96;
		TableX[97] = 97;
		TableX[98] = 98;
		TableX[99] = 99;
		TableX[100] = 100;
		TableX[101] = 101;
		TableX[102] = 102;
		TableX[103] = 103;
		TableX[104] = 104;
		TableX[105] = 105;
		TableX[106] = 106;
		TableX[107] = 107;
		TableX[108] = 108;
		TableX[109] = 109;
		TableX[110] = 110;
		TableX[111] = 111;
		TableX[112] = 112;
		TableX[113] = 113;
		TableX[114] = 114;
		TableX[115] = 115;
		TableX[116] = 116;
		TableX[117] = 117;
		TableX[118] = 118;
		TableX[119] = 119;
		TableX[120] = 120;
		TableX[121] = 121;
		TableX[122] = 122;
		TableX[123] = 123;
		TableX[124] = 124;
		TableX[125] = 125;
		TableX[126] = 126;
		TableX[127] = 127;
		TableX[128] = 128;
		TableX[129] = 129;
		TableX[130] = 130;
		TableX[131] = 131;
		TableX[132] = 132;
		TableX[133] = 133;
		TableX[134] = 134;
		TableX[135] = 135;
		TableX[136] = 136;
		TableX[137] = 137;
		TableX[138] = 138;
		TableX[139] = 139;
		TableX[140] = 140;
		TableX[141] = 141;
		TableX[142] = 142;
		TableX[143] = 143;
		TableX[144] = 144;
		TableX[145] = 145;
		TableX[146] = 146;
		TableX[147] = 147;
		TableX[148] = 148;
		TableX[149] = 149;
		TableX[150] = 150;
		TableX[151] = 151;
		TableX[152] = 152;
		TableX[153] = 153;
		TableX[154] = 154;
		TableX[155] = 155;
		TableX[156] = 156;
		TableX[157] = 157;
		TableX[158] = 158;
		TableX[159] = 159;
		TableX[160] = 160;
		TableX[161] = 161;
		TableX[162] = 162;
		TableX[163] = 163;
		TableX[164] = 164;
		TableX[165] = 165;
		TableX[166] = 166;
		TableX[167] = 167;
		TableX[168] = 168;
		TableX[169] = 169;
		TableX[170] = 170;
		TableX[171] = 171;
		TableX[172] = 172;
		TableX[173] = 173;
		TableX[174] = 174;
		TableX[175] = 175;
		TableX[176] = 176;
		TableX[177] = 177;
		TableX[178] = 178;
		TableX[179] = 179;
		TableX[180] = 180;
		TableX[181] = 181;
		TableX[182] = 182;
		TableX[183] = 183;
		TableX[184] = 184;
		TableX[185] = 185;
		TableX[186] = 186;
		TableX[187] = 187;
		TableX[188] = 188;
		TableX[189] = 189;
		TableX[190] = 190;
		TableX[191] = 191;
		TableX[192] = 192;
		TableX[193] = 193;
		TableX[194] = 194;
		TableX[195] = 195;
		TableX[196] = 196;
		TableX[197] = 197;
		TableX[198] = 198;
		TableX[199] = 199;
		TableX[200] = 200;
		TableX[201] = 201;
		TableX[202] = 202;
		TableX[203] = 203;
		TableX[204] = 204;
		TableX[205] = 205;
		TableX[206] = 206;
		TableX[207] = 207;
		TableX[208] = 208;
		TableX[209] = 209;
		TableX[210] = 210;
		TableX[211] = 211;
		TableX[212] = 212;
		TableX[213] = 213;
		TableX[214] = 214;
		TableX[215] = 215;
		TableX[216] = 216;
		TableX[217] = 217;
		TableX[218] = 218;
		TableX[219] = 219;
		TableX[220] = 220;
		TableX[221] = 221;
		TableX[222] = 222;
		TableX[223] = 223;
		TableX[224] = 224;
		TableX[225] = 225;
		TableX[226] = 226;
		TableX[227] = 227;
		TableX[228] = 228;
		TableX[229] = 229;
		TableX[230] = 230;
		TableX[231] = 231;
		TableX[232] = 232;
		TableX[233] = 233;
		TableX[234] = 234;
		TableX[235] = 235;
		TableX[236] = 236;
		TableX[237] = 237;
		TableX[238] = 238;
		TableX[239] = 239;
		TableX[240] = 240;
		TableX[241] = 241;
		TableX[242] = 242;
		TableX[243] = 243;
		TableX[244] = 244;
		TableX[245] = 245;
		TableX[246] = 246;
		TableX[247] = 247;
		TableX[248] = 248;
		TableX[249] = 249;
		TableX[250] = 250;
		TableX[251] = 251;
		TableX[252] = 252;
		TableX[253] = 253;
		TableX[254] = 254;
		TableX[255] = 255;
		/* Y - permute */
		int TableY[] = new int[TABLE_LENGTH];
		// Fixed table that decode rebuilds entry for entry. Any change here must be made in both
		// methods, or decode no longer reverses encode.
		TableY[0] = 110;
		TableY[1] = 67;
		TableY[2] = 251;
		TableY[3] = 10;
		TableY[4] = 55;
		TableY[5] = 244;
		TableY[6] = 36;
		TableY[7] = 61;
		TableY[8] = 95;
		TableY[9] = 144;
		TableY[10] = 80;
		TableY[11] = 85;
		TableY[12] = 47;
		TableY[13] = 44;
		TableY[14] = 51;
		TableY[15] = 117;
		TableY[16] = 63;
		TableY[17] = 178;
		TableY[18] = 241;
		TableY[19] = 74;
		TableY[20] = 219;
		TableY[21] = 154;
		TableY[22] = 18;
		TableY[23] = 214;
		TableY[25] = 250;
		TableY[26] = 225;
		TableY[27] = 91;
		TableY[28] = 211;
		TableY[29] = 203;
		TableY[30] = 235;
		TableY[31] = 213;
		TableY[32] = 12;
		TableY[33] = 197;
		TableY[34] = 86;
		TableY[35] = 102;
		TableY[36] = 220;
		TableY[37] = 162;
		TableY[38] = 53;
		TableY[39] = 71;
		TableY[40] = 4;
		TableY[41] = 64;
		TableY[42] = 227;
		TableY[43] = 22;
		TableY[44] = 66;
		TableY[45] = 198;
		TableY[46] = 28;
		TableY[47] = 60;
		TableY[48] = 128;
		TableY[49] = 27;
		TableY[50] = 124;
		TableY[51] = 24;
		TableY[52] = 136;
		TableY[53] = 111;
		TableY[54] = 243;
		TableY[55] = 208;
		TableY[56] = 41;
		TableY[57] = 45;
		TableY[58] = 161;
		TableY[59] = 179;
		TableY[60] = 172;
		TableY[61] = 58;
		TableY[62] = 184;
		TableY[63] = 255; /* 03Fh */
		TableY[64] = 174;
		TableY[65] = 116;
		TableY[66] = 165;
		TableY[67] = 9; /* 009h */
		TableY[68] = 72;
		TableY[69] = 20;
		TableY[70] = 138;
		TableY[71] = 148;
		TableY[72] = 245;
		TableY[73] = 97;
		TableY[74] = 39;
		TableY[75] = 105;
		TableY[76] = 209;
		TableY[77] = 166;
		TableY[78] = 247;
		TableY[79] = 69;
		TableY[80] = 147;
		TableY[81] = 200;
		TableY[82] = 121;
		TableY[83] = 6;
		TableY[84] = 131;
		TableY[85] = 89;
		TableY[86] = 253;
		TableY[87] = 5;
		TableY[88] = 230; /* 0E6h */
		TableY[89] = 153;
		TableY[90] = 210;
		TableY[91] = 108;
		TableY[92] = 182;
		TableY[93] = 249;
		TableY[94] = 194;
		TableY[95] = 104;
		TableY[96] = 127;
		TableY[97] = 16;
		TableY[98] = 3;
		TableY[99] = 99;
		TableY[100] = 134;
		TableY[101] = 218;
		TableY[102] = 142;
		TableY[103] = 187;
		TableY[104] = 84;
		TableY[105] = 101;
		TableY[106] = 146;
		TableY[107] = 87;
		TableY[108] = 237;
		TableY[109] = 190;
		TableY[110] = 83;
		TableY[111] = 125;
		TableY[112] = 100;
		TableY[113] = 192;
		TableY[114] = 75;
		TableY[115] = 242;
		TableY[116] = 155;
		TableY[117] = 236;
		TableY[118] = 78;
		TableY[119] = 221;
		TableY[120] = 202;
		TableY[121] = 223;
		TableY[122] = 201;
		TableY[123] = 188;
		TableY[124] = 164;
		TableY[125] = 23;
		TableY[126] = 103;
		TableY[127] = 21;
		TableY[128] = 96;
		TableY[129] = 204;
		TableY[130] = 239;
		TableY[131] = 77;
		TableY[132] = 50;
		TableY[133] = 49;
		TableY[134] = 139;
		TableY[135] = 94;
		TableY[136] = 248;
		TableY[137] = 212;
		TableY[138] = 57;
		TableY[139] = 122;
		TableY[140] = 233;
		TableY[141] = 217;
		TableY[142] = 43;
		TableY[143] = 62;
		TableY[144] = 98;
		TableY[145] = 68;
		TableY[146] = 130;
		TableY[147] = 65;
		TableY[148] = 56;
		TableY[149] = 176;
		TableY[150] = 181;
		TableY[151] = 137;
		TableY[152] = 115;
		TableY[153] = 120;
		TableY[154] = 145;
		TableY[155] = 33;
		TableY[156] = 170;
		TableY[157] = 29;
		TableY[158] = 167;
		TableY[159] = 232;
		TableY[160] = 92;
		TableY[161] = 228;
		TableY[162] = 135;
		TableY[163] = 215;
		TableY[164] = 1;  /* 0A4H 编写时是设置了1 */
		TableY[165] = 32;
		TableY[166] = 129;
		TableY[167] = 175;
		TableY[168] = 185;
		TableY[169] = 151;
		TableY[170] = 216;
		TableY[171] = 46;
		TableY[172] = 37;
		TableY[173] = 169;
		TableY[174] = 93;
		TableY[175] = 31;
		TableY[176] = 25;
		TableY[177] = 79;
		TableY[178] = 48;
		TableY[179] = 207;
		TableY[180] = 196;
		TableY[181] = 81;
		TableY[182] = 246;
		TableY[183] = 113;
		TableY[184] = 195;
		TableY[185] = 13;
		TableY[186] = 38;
		TableY[187] = 191;
		TableY[188] = 73;
		TableY[189] = 11;
		TableY[190] = 8;
		TableY[191] = 157;
		TableY[192] = 54;
		TableY[193] = 226;
		TableY[194] = 180;
		TableY[195] = 76;
		TableY[196] = 252;
		TableY[197] = 40;
		TableY[198] = 143;
		TableY[199] = 88;
		TableY[200] = 177;
		TableY[201] = 26;
		TableY[202] = 163;
		TableY[203] = 171;
		TableY[204] = 168;
		TableY[205] = 152;
		TableY[206] = 30;
		TableY[207] = 59;
		TableY[208] = 183;
		TableY[209] = 14;
		TableY[210] = 109;
		TableY[211] = 222;
		TableY[212] = 52;
		TableY[213] = 107;	/* 0D5h */
		TableY[214] = 133;
		TableY[215] = 186;
		TableY[216] = 193;
		TableY[217] = 160;
		TableY[218] = 140;
		TableY[219] = 34;
		TableY[220] = 123;
		TableY[221] = 90;
		TableY[222] = 189;
		TableY[223] = 156;
		TableY[224] = 150;
		TableY[225] = 119;
		TableY[226] = 158;
		TableY[227] = 106;
		TableY[228] = 35;
		TableY[229] = 126;
		TableY[230] = 224;
		TableY[231] = 206;
		TableY[232] = 205;
		TableY[233] = 199;
		TableY[234] = 149;
		TableY[235] = 15;
		TableY[236] = 231;
		TableY[237] = 7;
		TableY[238] = 240;
		TableY[239] = 118;
		TableY[240] = 42;
		TableY[241] = 17;
		TableY[242] = 173;
		TableY[243] = 82;
		TableY[244] = 112;
		TableY[245] = 2;
		TableY[246] = 254;
		TableY[247] = 114;
		TableY[248] = 229;
		TableY[249] = 70;
		TableY[250] = 132;
		TableY[251] = 19;
		TableY[252] = 141;
		TableY[253] = 159;
		TableY[254] = 238;
		TableY[255] = 234;

		/* Run Algorithm Initial Table Second layer */
		int Table1X[] = new int[TABLE_LENGTH];
		// Three rotated X/Y pairs are built, and each character passes through all three in order:
		// pair 1, then 2, then 3.
		int Table1Y[] = new int[TABLE_LENGTH];
		int Table2X[] = new int[TABLE_LENGTH];
		int Table2Y[] = new int[TABLE_LENGTH];
		int Table3X[] = new int[TABLE_LENGTH];
		int Table3Y[] = new int[TABLE_LENGTH];

		/* Random Table Move Dir */
		int Rand1L = rand.nextInt(TABLE_LENGTH);
		// nextInt(256) returns 0 to 255, so each offset fits in the three digits that encode
		// appends for it later.
		int Rand1R = rand.nextInt(TABLE_LENGTH);
		int Rand2L = rand.nextInt(TABLE_LENGTH);
		int Rand2R = rand.nextInt(TABLE_LENGTH);
		int Rand3L = rand.nextInt(TABLE_LENGTH);
		int Rand3R = rand.nextInt(TABLE_LENGTH);

		int nd1L, nd1R, nd2L, nd2R, nd3L, nd3R;
		// Clears the six rotated tables before they are filled. Each of their 256 slots is then
		// overwritten once by the rotation loop below.
		for (int i = 0; i < TABLE_LENGTH; i++) {
			Table1Y[i] = 0;
			Table1X[i] = 0;
			Table2Y[i] = 0;
			Table2X[i] = 0;
			Table3Y[i] = 0;
			Table3X[i] = 0;
		}

		// Each shift is one Mac entry plus one random offset. For example, Mac value 250 plus
		// offset 10 gives 260, which the modulo below reduces to a rotation by 4. A negative Mac
		// value could make the sum negative, and Java's % would then give a negative index.
		int nShift1L, nShift1R, nShift2L, nShift2R, nShift3L, nShift3R;
		/* Run Algorithm Table Shift */
		nShift1L = (mMac10[0] + Rand1L);
		nShift1R = (mMac10[1] + Rand1R);
		nShift2L = (mMac10[2] + Rand2L);
		nShift2R = (mMac10[3] + Rand2R);
		nShift3L = (mMac10[4] + Rand3L);
		nShift3R = (mMac10[5] + Rand3R);
		for (int i = 0; i < TABLE_LENGTH; i++) {
			// Rotates each table right by its own shift. With a shift of 3, Table1X[3] = 0 and
			// Table1X[0] = 253, so Table1X[k] = (k - 3) mod 256. X and Y tables of a pair use
			// different shifts.
			nd1L = ((i + nShift1L) % TABLE_LENGTH);
			nd1R = ((i + nShift1R) % TABLE_LENGTH);
			nd2L = ((i + nShift2L) % TABLE_LENGTH);
			nd2R = ((i + nShift2R) % TABLE_LENGTH);
			nd3L = ((i + nShift3L) % TABLE_LENGTH);
			nd3R = ((i + nShift3R) % TABLE_LENGTH);
			Table1X[nd1L] = TableX[i];
			Table1Y[nd1R] = TableY[i];
			Table2X[nd2L] = TableX[i];
			Table2Y[nd2R] = TableY[i];
			Table3X[nd3L] = TableX[i];
			Table3Y[nd3R] = TableY[i];
		}

		// Declared outside the character loop, so a search below that finds no match leaves the
		// value from the previous character in place.
		int Y1Index = 0, X2Items = 0, Y2Index = 0, X3Items = 0, Y3Index = 0;

		/* Run Algorithm Table Permute Start */
		for (int i = 0; i < nPasswordLength; i++) {

			/* password develop Table Permute Start */
			int X1Items = Table1X[nPassword[i]];

			/* search X Table catch Y corresponding index . T1Y --> T2X */
			for (int j = 0; j < TABLE_LENGTH; j++) {

				// Takes the first slot of Table1Y that holds the value taken from Table1X. That
				// slot's position selects the entry in Table2X that feeds the next pair.
				if (Table1Y[j] == X1Items) {
					Y1Index = j;
					X2Items = Table2X[Y1Index];
					break;
				}
			}

			/* search X Table catch Y corresponding index . T2Y --> T3X */
			for (int j = 0; j < TABLE_LENGTH; j++) {
				// Same step for the second pair. Its result is passed to Table3X in the same way.
				if (Table2Y[j] == X2Items) {
					Y2Index = j;
					X3Items = Table3X[Y2Index];
					break;
				}
			}

			for (int j = 0; j < TABLE_LENGTH; j++) {
				// The position found in Table3Y, a number from 0 to 255, is the value written to
				// the output for this character.
				if (Table3Y[j] == X3Items) {
					Y3Index = j;
					break;
				}
			}

			/* Write the index as three zero-padded decimal digits */
			int bufLength = 0;
			// The decimal text of the index is copied into buf. Only its first bufLength chars are
			// written, and bufLength is counted by the loop below.
			String strbuf = Integer.valueOf(Y3Index).toString();

			char buf[] = new char[TABLE_LENGTH];
			strbuf.getChars(0, strbuf.length(), buf, 0);
			int temp = Y3Index;

			// Counts decimal digits by repeated integer division. Math.floor leaves the
			// already-truncated int unchanged. An index of 5 gives one digit, 123 gives three, and
			// 0 gives none.
			while (0 != temp) {
				temp = (int) Math.floor(temp / 10);
				bufLength++;
			}
			// Left-pads to three digits. An index of 5 is written as "005", and an index of 0 has
			// no counted digits, so it becomes "000". The fixed width is what lets decode cut the
			// code into triples.
			for (int tempBufLength = bufLength; tempBufLength < 3; tempBufLength++) {
				sENCODE[nEncodeLength] = (byte)'0';
				nEncodeLength ++;
			}
			// Copies the counted digits after the padding, so every character adds exactly three
			// bytes to sENCODE.
			for (int j = 0; j < bufLength; j++) {
				sENCODE[nEncodeLength] = (byte) buf[j];
				nEncodeLength++;
			}
		}

		// After the 3 * nPasswordLength index digits come the six random offsets in the order 1L,
		// 1R, 2L, 2R, 3L, 3R. Each uses the same three-digit zero padding, and decode reads them
		// back from the last 18 bytes in this order.
		int bufLength = 0;
		String strbuf1L = Integer.valueOf(Rand1L).toString();
		char buf1L[] = new char[TABLE_LENGTH];
		strbuf1L.getChars(0, strbuf1L.length(), buf1L, 0);

		int temp = Rand1L;
		while (0 != temp) {
			temp = (int) Math.floor(temp / 10);
			bufLength++;
		}
		for (int tempBufLength = bufLength; tempBufLength < 3; tempBufLength++) {
			sENCODE[nEncodeLength] = (byte) '0';
			nEncodeLength++;
		}
		for (int j = 0; j < bufLength; j++) {
			sENCODE[nEncodeLength] = (byte) buf1L[j];
			nEncodeLength++;
		}

		// Second offset: Rand1R, padded to three digits the same way as Rand1L.
		String strbuf1R = Integer.valueOf(Rand1R).toString();
		char buf1R[] = new char[TABLE_LENGTH];
		strbuf1R.getChars(0, strbuf1R.length(), buf1R, 0);
		bufLength = 0;
		temp = Rand1R;
		while (0 != temp) {
			temp = (int) Math.floor(temp / 10);
			bufLength++;
		}
		for (int tempBufLength = bufLength; tempBufLength < 3; tempBufLength++) {
			sENCODE[nEncodeLength] = (byte) '0';
			nEncodeLength++;
		}
		for (int j = 0; j < bufLength; j++) {
			sENCODE[nEncodeLength] = (byte) buf1R[j];
			nEncodeLength++;
		}

		/* Second Table Move Dir */
		String strbuf2L = Integer.valueOf(Rand2L).toString();
		// Third and fourth offsets: the left and right shifts of the second table pair.
		char buf2L[] = new char[TABLE_LENGTH];
		strbuf2L.getChars(0, strbuf2L.length(), buf2L, 0);
		bufLength = 0;
		temp = Rand2L;
		while (0 != temp) {
			temp = (int) Math.floor(temp / 10);
			bufLength++;
		}
		for (int tempBufLength = bufLength; tempBufLength < 3; tempBufLength++) {
			sENCODE[nEncodeLength] = (byte) '0';
			nEncodeLength++;
		}
		for (int j = 0; j < bufLength; j++) {
			sENCODE[nEncodeLength] = (byte) buf2L[j];
			nEncodeLength++;
		}

		// Rand2R is written next, so it sits 9 to 11 bytes from the end of the code.
		String strbuf2R = Integer.valueOf(Rand2R).toString();
		char buf2R[] = new char[TABLE_LENGTH];
		strbuf2R.getChars(0, strbuf2R.length(), buf2R, 0);
		bufLength = 0;
		temp = Rand2R;
		while (0 != temp) {
			temp = (int) Math.floor(temp / 10);
			bufLength++;
		}
		for (int tempBufLength = bufLength; tempBufLength < 3; tempBufLength++) {
			sENCODE[nEncodeLength] = (byte) '0';
			nEncodeLength++;
		}
		for (int j = 0; j < bufLength; j++) {
			sENCODE[nEncodeLength] = (byte) buf2R[j];
			nEncodeLength++;
		}

		// Fifth offset: Rand3L, the shift used for Table3X.
		String strbuf3L = Integer.valueOf(Rand3L).toString();
		char buf3L[] = new char[TABLE_LENGTH];
		strbuf3L.getChars(0, strbuf3L.length(), buf3L, 0);
		bufLength = 0;
		temp = Rand3L;
		while (0 != temp) {
			temp = (int) Math.floor(temp / 10);
			bufLength++;
		}
		for (int tempBufLength = bufLength; tempBufLength < 3; tempBufLength++) {
			sENCODE[nEncodeLength] = (byte) '0';
			nEncodeLength++;
		}
		for (int j = 0; j < bufLength; j++) {
			sENCODE[nEncodeLength] = (byte) buf3L[j];
			nEncodeLength++;
		}

		// Last offset: Rand3R. Its digits are the final three bytes before the zero fill.
		String strbuf3R = Integer.valueOf(Rand3R).toString();
		char buf3R[] = new char[TABLE_LENGTH];
		strbuf3R.getChars(0, strbuf3R.length(), buf3R, 0);
		bufLength = 0;
		temp = Rand3R;
		while (0 != temp) {
			temp = (int) Math.floor(temp / 10);
			bufLength++;
		}
		for (int tempBufLength = bufLength; tempBufLength < 3; tempBufLength++) {
			sENCODE[nEncodeLength] = (byte) '0';
			nEncodeLength++;
		}
		for (int j = 0; j < bufLength; j++) {
			sENCODE[nEncodeLength] = (byte) buf3R[j];
			nEncodeLength++;
		}

		int randMonut = rand.nextInt(10);
		String strbuf = Integer.valueOf(randMonut).toString();
		char buf[] = new char[10];
		strbuf.getChars(0, strbuf.length(), buf, 0);

		// For the example with a 2-character password and a 2-character user name, the result
		// holds 130 * 3 + 18 = 408 digit bytes followed by 294 zero bytes.
		return sENCODE;
	}

	/**
	 * Reverses encode. It expects the same six Mac values and a digit code laid out as encode
	 * writes it, and it appends the recovered user name to DecodeUsePass[0] and the password to
	 * DecodeUsePass[1].
	 */
	static void decode(int Mac[], byte EncodeCode[], String DecodeUsePass[])  {
		// Holds the recovered user name. Its 100 slots match the user-name limit that the encode
		// buffer allows.
		char bufUserName[] = new char[USER_LENGTH];
		for (int i = 0; i < bufUserName.length; i++) {
			bufUserName[i] = 0;
		}

		// Holds the recovered password, with one slot for each password slot that encode reserves.
		char bufPsw[] = new char[DEFINE_PSW_LENGTH];
		for (int i = 0; i < bufPsw.length; i++) {
			bufPsw[i] = 0;
		}

		int sENCODELength = 0;
		// The code ends at its first zero byte, or at the array end if there is none. That matches
		// the zero fill encode leaves after its digits.
		for (int i = 0; i < EncodeCode.length; i++) {
			if (EncodeCode[i] == 0) {
				break;
			}
			sENCODELength++;
		}

		// Holds one recovered character code for each digit triple before the 18-byte tail. At
		// most 228 are needed, so 256 slots are enough.
		byte DePasswordTable[] = new byte[TABLE_LENGTH];
		int DePasswordTableLength = 0;
		for (int i = 0; i < DePasswordTable.length; i++) {
			DePasswordTable[i] = 0;
		}

		// DeID, Depassword and their lengths are cleared here. Only the char buffers above receive
		// decoded text.
		byte DeID[] = new byte[USER_LENGTH];
		byte Depassword[] = new byte[DEFINE_PSW_LENGTH];
		int DeIDLength = 0, DepasswordLength = 0;
		for (int i = 0; i < DeID.length; i++) {
			DeID[i] = 0;
		}
		for (int i = 0; i < Depassword.length; i++) {
			Depassword[i] = 0;
		}

		mMac10Len = 0;

		// Must receive the same six values given to encode, because each one is part of a rotation
		// shift. A different Mac gives different tables, and the characters come out different.
		for (int i = 0; i < mMac10.length; i++) {
			mMac10[i] = Mac[i];
		}

		// Same identity table as in encode. Index 0 again keeps the default 0.
		int TableX[] = new int[TABLE_LENGTH];
		/* X - substitution */
		TableX[1] = 1;
		TableX[2] = 2;
		TableX[3] = 3;
		TableX[4] = 4;
		TableX[5] = 5;
		TableX[6] = 6;
		TableX[7] = 7;
		TableX[8] = 8;
		TableX[9] = 9;
		TableX[10] = 10;
		TableX[11] = 11;
		TableX[12] = 12;
		TableX[13] = 13;
		TableX[14] = 14;
		TableX[15] = 15;
		TableX[16] = 16;
		TableX[17] = 17;
		TableX[18] = 18;
		TableX[19] = 19;
		TableX[20] = 20;
		TableX[21] = 21;
		TableX[22] = 22;
		TableX[23] = 23;
		TableX[24] = 24;
		TableX[25] = 25;
		TableX[26] = 26;
		TableX[27] = 27;
		TableX[28] = 28;
		TableX[29] = 29;
		TableX[30] = 30;
		TableX[31] = 31;
		TableX[32] = 32;
		TableX[33] = 33;
		TableX[34] = 34;
		TableX[35] = 35;
		TableX[36] = 36;
		TableX[37] = 37;
		TableX[38] = 38;
		TableX[39] = 39;
		TableX[40] = 40;
		TableX[41] = 41;
		TableX[42] = 42;
		TableX[43] = 43;
		TableX[44] = 44;
		TableX[45] = 45;
		TableX[46] = 46;
		TableX[47] = 47;
		TableX[48] = 48;
		TableX[49] = 49;
		TableX[50] = 50;
		TableX[51] = 51;
		TableX[52] = 52;
		TableX[53] = 53;
		TableX[54] = 54;
		TableX[55] = 55;
		TableX[56] = 56;
		TableX[57] = 57;
		TableX[58] = 58;
		TableX[59] = 59;
		TableX[60] = 60;
		TableX[61] = 61;
		TableX[62] = 62;
		TableX[63] = 63;
		TableX[64] = 64;
		TableX[65] = 65;
		TableX[66] = 66;
		TableX[67] = 67;
		TableX[68] = 68;
		TableX[69] = 69;
		TableX[70] = 70;
		TableX[71] = 71;
		TableX[72] = 72;
		TableX[73] = 73;
		TableX[74] = 74;
		TableX[75] = 75;
		TableX[76] = 76;
		TableX[77] = 77;
		TableX[78] = 78;
		TableX[79] = 79;
		TableX[80] = 80;
		TableX[81] = 81;
		TableX[82] = 82;
		TableX[83] = 83;
		TableX[84] = 84;
		TableX[85] = 85;
		TableX[86] = 86;
		TableX[87] = 87;
		TableX[88] = 88;
		TableX[89] = 89;
		TableX[90] = 90;
		TableX[91] = 91;
		TableX[92] = 92;
		TableX[93] = 93;
		TableX[94] = 94;
		TableX[95] = 95;
		TableX[96] = 96;
		TableX[97] = 97;
		TableX[98] = 98;
		TableX[99] = 99;
		TableX[100] = 100;
		TableX[101] = 101;
		TableX[102] = 102;
		TableX[103] = 103;
		TableX[104] = 104;
		TableX[105] = 105;
		TableX[106] = 106;
		TableX[107] = 107;
		TableX[108] = 108;
		TableX[109] = 109;
		TableX[110] = 110;
		TableX[111] = 111;
		TableX[112] = 112;
		TableX[113] = 113;
		TableX[114] = 114;
		TableX[115] = 115;
		TableX[116] = 116;
		TableX[117] = 117;
		TableX[118] = 118;
		TableX[119] = 119;
		TableX[120] = 120;
		TableX[121] = 121;
		TableX[122] = 122;
		TableX[123] = 123;
		TableX[124] = 124;
		TableX[125] = 125;
		TableX[126] = 126;
		TableX[127] = 127;
		TableX[128] = 128;
		TableX[129] = 129;
		TableX[130] = 130;
		TableX[131] = 131;
		TableX[132] = 132;
		TableX[133] = 133;
		TableX[134] = 134;
		TableX[135] = 135;
		TableX[136] = 136;
		TableX[137] = 137;
		TableX[138] = 138;
		TableX[139] = 139;
		TableX[140] = 140;
		TableX[141] = 141;
		TableX[142] = 142;
		TableX[143] = 143;
		TableX[144] = 144;
		TableX[145] = 145;
		TableX[146] = 146;
		TableX[147] = 147;
		TableX[148] = 148;
		TableX[149] = 149;
		TableX[150] = 150;
		TableX[151] = 151;
		TableX[152] = 152;
		TableX[153] = 153;
		TableX[154] = 154;
		TableX[155] = 155;
		TableX[156] = 156;
		TableX[157] = 157;
		TableX[158] = 158;
		TableX[159] = 159;
		TableX[160] = 160;
		TableX[161] = 161;
		TableX[162] = 162;
		TableX[163] = 163;
		TableX[164] = 164;
		TableX[165] = 165;
		TableX[166] = 166;
		TableX[167] = 167;
		TableX[168] = 168;
		TableX[169] = 169;
		TableX[170] = 170;
		TableX[171] = 171;
		TableX[172] = 172;
		TableX[173] = 173;
		TableX[174] = 174;
		TableX[175] = 175;
		TableX[176] = 176;
		TableX[177] = 177;
		TableX[178] = 178;
		TableX[179] = 179;
		TableX[180] = 180;
		TableX[181] = 181;
		TableX[182] = 182;
		TableX[183] = 183;
		TableX[184] = 184;
		TableX[185] = 185;
		TableX[186] = 186;
		TableX[187] = 187;
		TableX[188] = 188;
		TableX[189] = 189;
		TableX[190] = 190;
		TableX[191] = 191;
		TableX[192] = 192;
		TableX[193] = 193;
		TableX[194] = 194;
		TableX[195] = 195;
		TableX[196] = 196;
		TableX[197] = 197;
		TableX[198] = 198;
		TableX[199] = 199;
		TableX[200] = 200;
		TableX[201] = 201;
		TableX[202] = 202;
		TableX[203] = 203;
		TableX[204] = 204;
		TableX[205] = 205;
		TableX[206] = 206;
		TableX[207] = 207;
		TableX[208] = 208;
		TableX[209] = 209;
		TableX[210] = 210;
		TableX[211] = 211;
		TableX[212] = 212;
		TableX[213] = 213;
		TableX[214] = 214;
		TableX[215] = 215;
		TableX[216] = 216;
		TableX[217] = 217;
		TableX[218] = 218;
		TableX[219] = 219;
		TableX[220] = 220;
		TableX[221] = 221;
		TableX[222] = 222;
		TableX[223] = 223;
		TableX[224] = 224;
		TableX[225] = 225;
		TableX[226] = 226;
		TableX[227] = 227;
		TableX[228] = 228;
		TableX[229] = 229;
		TableX[230] = 230;
		TableX[231] = 231;
		TableX[232] = 232;
		TableX[233] = 233;
		TableX[234] = 234;
		TableX[235] = 235;
		TableX[236] = 236;
		TableX[237] = 237;
		TableX[238] = 238;
		TableX[239] = 239;
		TableX[240] = 240;
		TableX[241] = 241;
		TableX[242] = 242;
		TableX[243] = 243;
		TableX[244] = 244;
		TableX[245] = 245;
		TableX[246] = 246;
		TableX[247] = 247;
		TableX[248] = 248;
		TableX[249] = 249;
		TableX[250] = 250;
		TableX[251] = 251;
		TableX[252] = 252;
		TableX[253] = 253;
		TableX[254] = 254;
		TableX[255] = 255;
		/* Y - permute */
		int TableY[] = new int[TABLE_LENGTH];
		// Must equal encode's TableY entry for entry, so that the rotated Y tables match the ones
		// the code was built with.
		TableY[0] = 110;
		TableY[1] = 67;
		TableY[2] = 251;
		TableY[3] = 10;
		TableY[4] = 55;
		TableY[5] = 244;
		TableY[6] = 36;
		TableY[7] = 61;
		TableY[8] = 95;
		TableY[9] = 144;
		TableY[10] = 80;
		TableY[11] = 85;
		TableY[12] = 47;
		TableY[13] = 44;
		TableY[14] = 51;
		TableY[15] = 117;
		TableY[16] = 63;
		TableY[17] = 178;
		TableY[18] = 241;
		TableY[19] = 74;
		TableY[20] = 219;
		TableY[21] = 154;
		TableY[22] = 18;
		TableY[23] = 214;
		TableY[25] = 250;
		TableY[26] = 225;
		TableY[27] = 91;
		TableY[28] = 211;
		TableY[29] = 203;
		TableY[30] = 235;
		TableY[31] = 213;
		TableY[32] = 12;
		TableY[33] = 197;
		TableY[34] = 86;
		TableY[35] = 102;
		TableY[36] = 220;
		TableY[37] = 162;
		TableY[38] = 53;
		TableY[39] = 71;
		TableY[40] = 4;
		TableY[41] = 64;
		TableY[42] = 227;
		TableY[43] = 22;
		TableY[44] = 66;
		TableY[45] = 198;
		TableY[46] = 28;
		TableY[47] = 60;
		TableY[48] = 128;
		TableY[49] = 27;
		TableY[50] = 124;
		TableY[51] = 24;
		TableY[52] = 136;
		TableY[53] = 111;
		TableY[54] = 243;
		TableY[55] = 208;
		TableY[56] = 41;
		TableY[57] = 45;
		TableY[58] = 161;
		TableY[59] = 179;
		TableY[60] = 172;
		TableY[61] = 58;
		TableY[62] = 184;
		TableY[63] = 255; /* 03Fh */
		TableY[64] = 174;
		TableY[65] = 116;
		TableY[66] = 165;
		TableY[67] = 9; /* 009h */
		TableY[68] = 72;
		TableY[69] = 20;
		TableY[70] = 138;
		TableY[71] = 148;
		TableY[72] = 245;
		TableY[73] = 97;
		TableY[74] = 39;
		TableY[75] = 105;
		TableY[76] = 209;
		TableY[77] = 166;
		TableY[78] = 247;
		TableY[79] = 69;
		TableY[80] = 147;
		TableY[81] = 200;
		TableY[82] = 121;
		TableY[83] = 6;
		TableY[84] = 131;
		TableY[85] = 89;
		TableY[86] = 253;
		TableY[87] = 5;
		TableY[88] = 230; /* 0E6h */
		TableY[89] = 153;
		TableY[90] = 210;
		TableY[91] = 108;
		TableY[92] = 182;
		TableY[93] = 249;
		TableY[94] = 194;
		TableY[95] = 104;
		TableY[96] = 127;
		TableY[97] = 16;
		TableY[98] = 3;
		TableY[99] = 99;
		TableY[100] = 134;
		TableY[101] = 218;
		TableY[102] = 142;
		TableY[103] = 187;
		TableY[104] = 84;
		TableY[105] = 101;
		TableY[106] = 146;
		TableY[107] = 87;
		TableY[108] = 237;
		TableY[109] = 190;
		TableY[110] = 83;
		TableY[111] = 125;
		TableY[112] = 100;
		TableY[113] = 192;
		TableY[114] = 75;
		TableY[115] = 242;
		TableY[116] = 155;
		TableY[117] = 236;
		TableY[118] = 78;
		TableY[119] = 221;
		TableY[120] = 202;
		TableY[121] = 223;
		TableY[122] = 201;
		TableY[123] = 188;
		TableY[124] = 164;
		TableY[125] = 23;
		TableY[126] = 103;
		TableY[127] = 21;
		TableY[128] = 96;
		TableY[129] = 204;
		TableY[130] = 239;
		TableY[131] = 77;
		TableY[132] = 50;
		TableY[133] = 49;
		TableY[134] = 139;
		TableY[135] = 94;
		TableY[136] = 248;
		TableY[137] = 212;
		TableY[138] = 57;
		TableY[139] = 122;
		TableY[140] = 233;
		TableY[141] = 217;
		TableY[142] = 43;
		TableY[143] = 62;
		TableY[144] = 98;
		TableY[145] = 68;
		TableY[146] = 130;
		TableY[147] = 65;
		TableY[148] = 56;
		TableY[149] = 176;
		TableY[150] = 181;
		TableY[151] = 137;
		TableY[152] = 115;
		TableY[153] = 120;
		TableY[154] = 145;
		TableY[155] = 33;
		TableY[156] = 170;
		TableY[157] = 29;
		TableY[158] = 167;
		TableY[159] = 232;
		TableY[160] = 92;
		TableY[161] = 228;
		TableY[162] = 135;
		TableY[163] = 215;
		TableY[164] = 1;  /* 0A4H 编写时是设置了1 */
		TableY[165] = 32;
		TableY[166] = 129;
		TableY[167] = 175;
		TableY[168] = 185;
		TableY[169] = 151;
		TableY[170] = 216;
		TableY[171] = 46;
		TableY[172] = 37;
		TableY[173] = 169;
		TableY[174] = 93;
		TableY[175] = 31;
		TableY[176] = 25;
		TableY[177] = 79;
		TableY[178] = 48;
		TableY[179] = 207;
		TableY[180] = 196;
		TableY[181] = 81;
		TableY[182] = 246;
		TableY[183] = 113;
		TableY[184] = 195;
		TableY[185] = 13;
		TableY[186] = 38;
		TableY[187] = 191;
		TableY[188] = 73;
		TableY[189] = 11;
		TableY[190] = 8;
		TableY[191] = 157;
		TableY[192] = 54;
		TableY[193] = 226;
		TableY[194] = 180;
		TableY[195] = 76;
		TableY[196] = 252;
		TableY[197] = 40;
		TableY[198] = 143;
		TableY[199] = 88;
		TableY[200] = 177;
		TableY[201] = 26;
		TableY[202] = 163;
		TableY[203] = 171;
		TableY[204] = 168;
		TableY[205] = 152;
		TableY[206] = 30;
		TableY[207] = 59;
		TableY[208] = 183;
		TableY[209] = 14;
		TableY[210] = 109;
		TableY[211] = 222;
		TableY[212] = 52;
		TableY[213] = 107;	/* 0D5h */
		TableY[214] = 133;
		TableY[215] = 186;
		TableY[216] = 193;
		TableY[217] = 160;
		TableY[218] = 140;
		TableY[219] = 34;
		TableY[220] = 123;
		TableY[221] = 90;
		TableY[222] = 189;
		TableY[223] = 156;
		TableY[224] = 150;
		TableY[225] = 119;
		TableY[226] = 158;
		TableY[227] = 106;
		TableY[228] = 35;
		TableY[229] = 126;
		TableY[230] = 224;
		TableY[231] = 206;
		TableY[232] = 205;
		TableY[233] = 199;
		TableY[234] = 149;
		TableY[235] = 15;
		TableY[236] = 231;
		TableY[237] = 7;
		TableY[238] = 240;
		TableY[239] = 118;
		TableY[240] = 42;
		TableY[241] = 17;
		TableY[242] = 173;
		TableY[243] = 82;
		TableY[244] = 112;
		TableY[245] = 2;
		TableY[246] = 254;
		TableY[247] = 114;
		TableY[248] = 229;
		TableY[249] = 70;
		TableY[250] = 132;
		TableY[251] = 19;
		TableY[252] = 141;
		TableY[253] = 159;
		TableY[254] = 238;
		TableY[255] = 234;

		/* Run Algorithm Initial Table Second layer */
		int Table1X[] = new int[TABLE_LENGTH];
		// The six rotated tables that are rebuilt below to match the ones encode used.
		int Table1Y[] = new int[TABLE_LENGTH];
		int Table2X[] = new int[TABLE_LENGTH];
		int Table2Y[] = new int[TABLE_LENGTH];
		int Table3X[] = new int[TABLE_LENGTH];
		int Table3Y[] = new int[TABLE_LENGTH];

		int nd1L, nd1R, nd2L, nd2R, nd3L, nd3R;
		// Clears all six tables. The rotation loop then writes every slot.
		for (int i = 0; i < TABLE_LENGTH; i++) {
			Table1Y[i] = 0;
			Table1X[i] = 0;
			Table2Y[i] = 0;
			Table2X[i] = 0;
			Table3Y[i] = 0;
			Table3X[i] = 0;
		}

		/* Split the code into encoded indexes and the trailing six random shifts */
		int[] Encode1 = new int[TABLE_LENGTH];
		// EncodeRandInfo receives the six random offsets in the order encode appended them: 1L,
		// 1R, 2L, 2R, 3L, 3R.
		int[] EncodeRandInfo = new int[TABLE_LENGTH];
		int Encode1Length = 0, EncodeRandInfoLength = 0;
		for (int i = 0; i < Encode1.length; i++) {
			Encode1[i] = 0;
		}
		for (int i = 0; i < EncodeRandInfo.length; i++) {
			EncodeRandInfo[i] = 0;
		}

		int i;
		int b1, b2, b3;
		// Each group of three ASCII digits is turned back into a number by subtracting 48, the
		// code of '0'. For example, '0', '4', '7' gives 0*100 + 4*10 + 7 = 47. The code length is
		// expected to be 18 plus a multiple of three; a code shorter than 18 bytes makes the
		// second loop start at a negative index.
		for (i = 0; i < sENCODELength - 18; i += 3) {
			b1 = EncodeCode[i] - 48;
			b2 = EncodeCode[i + 1] - 48;
			b3 = EncodeCode[i + 2] - 48;
			Encode1[Encode1Length] = b1 * 100 + b2 * 10 + b3;
			Encode1Length++;
		}

		// The last 18 bytes are six triples, and they recover the six random offsets.
		for (i = sENCODELength - 18; i < sENCODELength; i += 3) {
			b1 = EncodeCode[i] - 48;
			b2 = EncodeCode[i + 1] - 48;
			b3 = EncodeCode[i + 2] - 48;
			EncodeRandInfo[EncodeRandInfoLength] = b1 * 100 + b2 * 10 + b3;
			EncodeRandInfoLength++;
		}

		int nShift1L, nShift1R, nShift2L, nShift2R, nShift3L, nShift3R;
		/* Run Algorithm Table Shift */
		nShift1L = (mMac10[0] + EncodeRandInfo[0]);
		// Rebuilds the same shifts as encode. The right result depends on the Mac entries matching
		// and on the offsets being read back in the order they were written.
		nShift1R = (mMac10[1] + EncodeRandInfo[1]);
		nShift2L = (mMac10[2] + EncodeRandInfo[2]);
		nShift2R = (mMac10[3] + EncodeRandInfo[3]);
		nShift3L = (mMac10[4] + EncodeRandInfo[4]);
		nShift3R = (mMac10[5] + EncodeRandInfo[5]);
		// With equal shifts this gives the same six rotated tables that encode built, so the
		// searches below mirror encode's steps.
		for (i = 0; i < TABLE_LENGTH; i++) {
			nd1L = ((i + nShift1L) % TABLE_LENGTH);
			nd1R = ((i + nShift1R) % TABLE_LENGTH);
			nd2L = ((i + nShift2L) % TABLE_LENGTH);
			nd2R = ((i + nShift2R) % TABLE_LENGTH);
			nd3L = ((i + nShift3L) % TABLE_LENGTH);
			nd3R = ((i + nShift3R) % TABLE_LENGTH);
			Table1X[nd1L] = TableX[i];
			Table1Y[nd1R] = TableY[i];
			Table2X[nd2L] = TableX[i];
			Table2Y[nd2R] = TableY[i];
			Table3X[nd3L] = TableX[i];
			Table3Y[nd3R] = TableY[i];
		}
		// Pass ends up as the original character code for each triple.
		int Y1Index = 0, Y2Index = 0, Y3Index = 0, Pass = 0;
		for (i = 0; i < Encode1Length; i++) {
			// Each stored number is the position encode found in Table3Y. Reading Table3Y at that
			// position gives back the value encode looked up.
			Y3Index = Encode1[i];
			// Table3X holds each value once, so the match found below is the position encode used
			// in its second-pair step.
			int Y3Items = Table3Y[Y3Index];
			for (int j = 0; j < TABLE_LENGTH; j++) {
				if (Table3X[j] == Y3Items) {
					Y2Index = j;
					break;
				}
			}

			for (int j = 0; j < TABLE_LENGTH; j++) {
				// Reverses the second pair. Table2Y at Y2Index holds the value encode read from
				// Table2X, and its unique position in Table2X is the first-pair position.
				if (Table2X[j] == Table2Y[Y2Index]) {
					Y1Index = j;
					break;
				}
			}
			for (int j = 0; j < TABLE_LENGTH; j++) {
				// Reverses the first pair: the position in Table1X holding Table1Y[Y1Index] is the
				// original character code. When every search in encode found a match, this chain
				// lands back on that code.
				if (Table1X[j] == Table1Y[Y1Index]) {
					Pass = j;
					// The cast keeps only the low eight bits of the code, which covers the 0 to
					// 255 range that encode accepts.
					DePasswordTable[DePasswordTableLength] = (byte) Pass;
					DePasswordTableLength++;
					break;
				}
			}
		}

		// Nonzero codes go to the password until the first zero code, and nonzero codes after it
		// go to the user name. Zero codes are dropped. The zeros that encode left in password
		// slots before index 128 supply the separator whenever the password is shorter than 128
		// characters.
		int FlagPassword = 1;
		for (i = 0; i < DePasswordTableLength; i++) {
			// A zero code is never copied. For "pw" and "ab", the codes p, w, 126 zeros, a, b
			// split into password "pw" and user name "ab".
			if (DePasswordTable[i] != 0) {
				if (FlagPassword == 1) {
					bufPsw[DepasswordLength] = (char) DePasswordTable[i];
					DepasswordLength++;
				} else {
					bufUserName[DeIDLength] = (char) DePasswordTable[i];
					DeIDLength++;
				}
			} else {
				// Once this flag is cleared it is never set back, so any zero code inside the
				// password also ends the password at that point.
				FlagPassword = 0;
			}
		}

		// Only the filled part of each buffer is kept, so the trailing zero chars are dropped.
		String strUser = String.valueOf(bufUserName).substring(0, DeIDLength);
		String strPsw = String.valueOf(bufPsw).substring(0, DepasswordLength);
		// The text is appended to what the entries already hold, so callers should pass empty
		// strings. With Java string concatenation, a null entry becomes the text "null" followed
		// by the result.
		DecodeUsePass[0] += strUser;
		DecodeUsePass[1] += strPsw;
	}
}
